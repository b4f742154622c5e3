/*
 * Holds the platform- and installation-dependent facts: which operating system the JVM runs on,
 * where the product, its applications and its downloadable resources live on disk, and a small
 * persisted key-value configuration. Most paths come from the OS that getOS reports and from the
 * install root that ProductName.getLocalPath finds through this class's code-source location.
 * ApplicationName then adds its own folder name to build its local, user and public paths, its
 * version file and its launcher commands. The shared CONFIG properties are loaded once when the
 * class initializes, read by isAutoUpdate, getServerMode and getProxy, and rewritten by
 * setConfiguration. ApplicationName builds and saves a files tree for each application when that
 * enum is first initialized, and getBuild and getFilesTreeXml later read it.
 */
package com.ht.tools;

import com.ht.serverservice.ServerSetting;
import com.ht.serverservice.apiv2.param.filestree.FilesTree;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.tools.debugtool.DebugTool;
import com.ht.tools.exception.HTException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.http.HttpHost;

/**
 * Has only static members and nested enums. Its shared state is the CONFIG properties plus the
 * files tree each ApplicationName keeps.
 */
public class Distribution {
    /**
     * Passed as the source tag of every HTException created in the nested enums.
     */
    private static final String TAG = Distribution.class.getSimpleName();

    /**
     * Shared, mutable configuration that the getters at the end of the class read and
     * setConfiguration changes. It stays empty if the file could not be loaded, so each getter
     * then returns its default.
     */
    private static final Properties CONFIG = new Properties();

    private static final String CONFIG_FILENAME = "lexibar.conf";
    /**
     * Fixed product that the config file location and all application paths are built from. It
     * must stay declared before the static block below, because static initializers run in textual
     * order and that block reads it.
     */
    public static final ProductName PRODUCTNAME = ProductName.LEXIBARLP5X;


    /**
     * Operating-system families returned by getOS. toString gives a lowercase key for every family
     * except OTHER, which throws IllegalArgumentException.
     */
    public enum OS {WINDOWS, UNIX, MACOS, POSIX_UNIX, OTHER;

        @Override
        public String toString() {
            return switch (this) {
                case WINDOWS -> "windows";
                case UNIX -> "unix";
                case MACOS -> "macos";
                case POSIX_UNIX -> "posix";
                default -> throw new IllegalArgumentException();
            };
        }
    };

    static {
        // Runs once at class initialization and reads the config file as UTF-8 from the install
        // root. If the file is missing or unreadable, the error is only logged and CONFIG stays
        // empty, so isAutoUpdate returns true, getServerMode returns PRODUCTION and getProxy
        // returns null.
        try (FileReader reader = new FileReader(Distribution.PRODUCTNAME.getLocalPath() + Distribution.CONFIG_FILENAME, StandardCharsets.UTF_8)) {
            CONFIG.load(reader);
        } catch (IOException ex) {
            DebugTool.print(new Object(), "config file not present");
        }
    }


    /**
     * Products this distribution can be. toString gives the name used as the last folder in the
     * user and public paths.
     */
    public enum ProductName {LEXIBARLP5, LEXIBARLP5X;

        @Override
        public String toString() {
            return switch (this) {
                case LEXIBARLP5 -> "LexibarLp5";
                case LEXIBARLP5X -> "LexibarLp5X";
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Returns the same family name for every product.
         */
        public String getFamilyName() {
            return "Lexibar";
        }

        /**
         * Looks up a fixed identifier per product and per OS. Only Windows and macOS have one; any
         * other OS throws IllegalArgumentException.
         */
        public String getUuId() {
            return switch (getOS()) {
                case WINDOWS -> switch (this) {
                    case LEXIBARLP5 -> "201bffe2-421b-11ea-b08a-d6f858ce029b";
                    case LEXIBARLP5X -> "65a412de-d75c-11ea-b949-f3f0d66369e7";
                    default -> null;
                };
                case MACOS, UNIX -> switch (this) {
                    case LEXIBARLP5 -> "201c0128-421b-11ea-b08a-d6f858ce029b";
                    case LEXIBARLP5X -> "65a416c2-d75c-11ea-b949-f3f0d66369e7";
                    default -> null;
                };
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Finds the install root from where this class was loaded. The code-source location (a jar
         * file or a classes folder) is URL-decoded so escapes such as %20 become spaces, then two
         * parent folders are stripped. For example, a location /opt/app/lib/app.jar gives
         * /opt/app/lib, then /opt/app, and the result "/opt/app/" with a trailing slash that
         * callers append names to. Any failure, including a missing code source or a location with
         * fewer than two parents, surfaces as an IllegalArgumentException without the cause.
         */
        public String getLocalPath() {
            try {
                return new File(URLDecoder.decode(Distribution.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8")).getParentFile().getParentFile().getPath() + "/";
            } catch (Exception ex) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Per-user data folder: under the APPDATA environment variable on Windows and under the
         * home folder's Library/Application Support on macOS, ending with the product's toString
         * name and a slash. Other systems throw IllegalArgumentException. If APPDATA is unset,
         * string concatenation puts the text "null" at the start of the path.
         */
        public String getUserPath() {
            return switch (getOS()) {
                case WINDOWS -> System.getenv("APPDATA") + "/Examplesoft/" + this.toString() + "/";
                case MACOS, UNIX -> System.getProperty("user.home") + "/Library/Application Support/Examplesoft/" + this.toString() + "/";
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Machine-wide counterpart of getUserPath, rooted at the PROGRAMDATA environment variable
         * on Windows and at /Library/Application Support on macOS. ApplicationName.getPublicPath
         * appends to it.
         */
        public String getPublicPath() {
            return switch (getOS()) {
                case WINDOWS -> System.getenv("PROGRAMDATA") + "/Examplesoft/" + this.toString() + "/";
                case MACOS, UNIX -> "/Library/Application Support/Examplesoft/" + this.toString() + "/";
                default -> throw new IllegalArgumentException();
            };
        }
    }

    /**
     * Applications shipped with the product. toString gives the package-style id that names each
     * application's folder, and getEnum maps that id back.
     */
    public enum ApplicationName {LEXIBAR, PRELOADER, UPDATER;
        // Builds each application's files tree and saves it as XML under its public path
        static {
            for (ApplicationName applicationName : ApplicationName.values()) {
                // Runs after all three constants exist, and handles each application on its own:
                // an exception from one is swallowed and the loop goes on. A failed
                // createFromRootPath therefore leaves that application's mFilesTree null, while a
                // failed save leaves the tree set but no XML written.
                try {
                    applicationName.mFilesTree = FilesTree.createFromRootPath("", applicationName.getLocalPath(), null);
                    FilesTree.saveToFile(applicationName.getPublicPath(), applicationName.mFilesTree.toXml());
                } catch (Exception ignored) {

                }
            }
        }

        /**
         * Set only by the static block. It is null when building failed, and getBuild then throws
         * NullPointerException.
         */
        private FilesTree mFilesTree;

        @Override
        public String toString() {
            return switch (this) {
                case LEXIBAR -> "com.ht.lexibar";
                case PRELOADER -> "com.ht.preloader";
                case UPDATER -> "com.ht.updater";
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Fixed identifier per application, the same on every OS, unlike ProductName.getUuId.
         */
        public String getUuId() {
            return switch (this) {
                case LEXIBAR -> "41675fb3-8683-11eb-ab51-005056b69137";
                case PRELOADER -> "4167658b-8683-11eb-ab51-005056b69137";
                case UPDATER -> "41676491-8683-11eb-ab51-005056b69137";
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Reads the "version" key from a file named just ".properties" inside the application
         * folder, since getLocalPath already ends with a slash. With a root of "/opt/app/",
         * LEXIBAR reads "/opt/app/com.ht.lexibar/.properties". A missing or unreadable file gives
         * "", while a file without the key gives null.
         */
        public String getVersion() {
            try (FileInputStream in = new FileInputStream(new File(this.getLocalPath() + ".properties"))) {
                Properties prop = new Properties();
                prop.load(in);
                return prop.getProperty("version");
            } catch (IOException ex) {
                return "";
            }
        }

        /**
         * Delegates to the tree built at class initialization, so it depends on that step having
         * succeeded.
         */
        public String getBuild() {
            return mFilesTree.getBuild();
        }

        /**
         * Returns the tree object itself, not an XML string; it is null if building failed.
         */
        public FilesTree getFilesTreeXml() {
            return mFilesTree;
        }

        /**
         * Fixed absolute folder per OS that does not depend on the install root. Other systems
         * throw IllegalArgumentException.
         */
        public String getDebugPath() {
            return switch (getOS()) {
                case WINDOWS -> "C:/Examplesoft/500-3.x/Desktop/AllPlatforms/Dependencies/" + this.toString() + "/";
                case MACOS, UNIX -> "/Library/Examplesoft/500-3.x/Desktop/AllPlatforms/Dependencies/" + this.toString() + "/";
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Application folder inside the install root. For example, "/opt/app/" plus
         * "com.ht.updater/" gives "/opt/app/com.ht.updater/". The static block reads this path, so
         * it must not depend on that block's results.
         */
        public String getLocalPath() {
            return PRODUCTNAME.getLocalPath() + this.toString() + "/";
        }

        public String getUserPath() {
            return PRODUCTNAME.getUserPath() + this.toString() + "/";
        }

        /**
         * With a profile, points at that profile's UUID folder under "profiles/"; with null, at
         * the "profiles/" folder that holds them all. getPublicPath(Profile) follows the same rule
         * under the machine-wide root.
         */
        public String getUserPath(Profile profile) {
            if (profile != null)
                return PRODUCTNAME.getUserPath() + this.toString() + "/profiles/" + profile.getUUID() + "/";
            return PRODUCTNAME.getUserPath() + this.toString() + "/profiles/";
        }

        /**
         * Folder where the static block saves each application's files-tree XML.
         */
        public String getPublicPath() {
            return PRODUCTNAME.getPublicPath() + this.toString() + "/";
        }

        public String getPublicPath(Profile profile) {
            if (profile != null)
                return PRODUCTNAME.getPublicPath() + this.toString() + "/profiles/" + profile.getUUID() + "/";
            return PRODUCTNAME.getPublicPath() + this.toString() + "/profiles/";
        }

        /**
         * Launches the application's launcher and does not wait for it. On Windows the launcher
         * path runs directly; on macOS it goes through the open command, with the arguments placed
         * after --args. The command goes as an argument list, so an install path or an argument
         * with spaces arrives as one token. Only IOException is caught and rewrapped, so
         * getLauncherName's HTException and the Unknown OS one pass out unchanged.
         */
        public void startApplication(String[] args) throws HTException {
            try {
                switch (getOS()) {
                    case WINDOWS:
                        Runtime.getRuntime().exec(Stream.concat(Stream.of(getLocalPath() + getLauncherName()), Arrays.stream(args)).toArray(String[]::new));
                        break;
                    case MACOS, UNIX:
                        Runtime.getRuntime().exec(Stream.concat(Stream.of("open", getLocalPath() + getLauncherName(), "--args"), Arrays.stream(args)).toArray(String[]::new));
                        break;
                    default:
                        throw new HTException(HTException.Type.ERROR, TAG, "Unknown OS");
                }
            } catch (IOException ex) {
                throw new HTException(HTException.Type.ERROR, TAG, ex.getMessage());
            }
        }

        /**
         * @return false - means process not in execution
         * @throws HTException - process kill failed
         */
        public boolean forceCloseAndWaitFor() throws HTException {
            try {
                switch (getOS()) {
                    case WINDOWS:
                        // Blocks until taskkill ends, then maps its exit code. 0 means the process
                        // was killed and 128 that none was running; 1 is reported as access
                        // denied, and any other code is an error.
                        switch (Runtime.getRuntime().exec("taskkill /f /im " + getLauncherName()).waitFor()) {
                            case 0:
                                return true;
                            case 1:
                                throw new HTException(HTException.Type.ERROR, TAG, "Access Denied");
                            case 128:
                                return false;
                            default:
                                throw new HTException(HTException.Type.ERROR, TAG, "Return Code Unknown");
                        }
                    case MACOS, UNIX:
                        // pkill -f matches the launcher name as a pattern anywhere in a process's
                        // full command line, not only its name. Exit code 0 gives true and 1
                        // (nothing matched) gives false; 2, 3 or anything else raises HTException.
                        switch (Runtime.getRuntime().exec("pkill -f " + getLauncherName()).waitFor()) {
                            case 0:
                                return true;
                            case 1:
                                return false;
                            case 2:
                                throw new HTException(HTException.Type.ERROR, TAG, "Invalid options were specified on the command line");
                            case 3:
                                throw new HTException(HTException.Type.ERROR, TAG, "An internat error occured");
                            default:
                                throw new HTException(HTException.Type.ERROR, TAG, "Return Code Unknown");
                        }
                    default:
                        throw new HTException(HTException.Type.ERROR, TAG, "Unknown OS");
                }
            } catch (HTException ex) {
                throw ex;
            } catch (InterruptedException | IOException ex) {
                throw new HTException(HTException.Type.ERROR, TAG, ex.getMessage());
            }
        }

        /**
         * Maps an application to its launcher file on Windows or macOS. Other systems throw
         * IllegalArgumentException rather than HTException, so callers that catch only HTException
         * will not see it.
         */
        public String getLauncherName() throws HTException {
            return switch (getOS()) {
                case WINDOWS -> switch (this) {
                    case LEXIBAR -> "lexibar.bat";
                    case PRELOADER -> "preloader.bat";
                    case UPDATER -> "updater.bat";
                    default -> throw new HTException(HTException.Type.ERROR, TAG, "This app have no launcher");
                };
                case MACOS, UNIX -> switch (this) {
                    case LEXIBAR -> "lexibar.app";
                    case PRELOADER -> "preloader.app";
                    case UPDATER -> "updater.app";
                    default -> throw new HTException(HTException.Type.ERROR, TAG, "This app have no launcher");
                };
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Inverse of toString: "com.ht.preloader" gives PRELOADER. Any other string throws
         * IllegalArgumentException, and null throws NullPointerException because a switch on a
         * String dereferences it.
         */
        public static ApplicationName getEnum(String value) {
            return switch (value) {
                case "com.ht.lexibar" -> LEXIBAR;
                case "com.ht.preloader" -> PRELOADER;
                case "com.ht.updater" -> UPDATER;
                default -> throw new IllegalArgumentException();
            };
        }
    }

    /**
     * Downloadable resources. toString gives each one's lowercase key.
     */
    public enum ExternalResource {TTSSERVICE, IMAGESERVICE;
        @Override
        public String toString() {
            return switch (this) {
                case TTSSERVICE -> "ttsservice";
                case IMAGESERVICE -> "imageservice";
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Base download location per resource and OS. IMAGESERVICE shares one location between
         * Windows and macOS, while TTSSERVICE has a separate one per OS. Any other OS throws
         * IllegalArgumentException.
         */
        public String getDownloadPath() {
            return switch (Distribution.getOS()) {
                case WINDOWS -> switch (this) {
                    case TTSSERVICE -> "https://ttsservice.services.cdn.examplesoft.example/56000/windows/";
                    case IMAGESERVICE -> "https://imageservice.services.cdn.examplesoft.example/1000/";
                    default -> null;
                };
                case MACOS, UNIX -> switch (this) {
                    case TTSSERVICE -> "https://ttsservice.services.cdn.examplesoft.example/56000/macos/";
                    case IMAGESERVICE -> "https://imageservice.services.cdn.examplesoft.example/1000/";
                    default -> null;
                };
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Machine-wide install folder per resource: under PROGRAMDATA on Windows and under
         * /Library/Application Support on macOS, with one folder per resource. Other systems throw
         * IllegalArgumentException.
         */
        public String getLocalPath() {
            return switch (Distribution.getOS()) {
                case WINDOWS -> switch (this) {
                    case TTSSERVICE -> System.getenv("PROGRAMDATA") + "/Examplesoft/Resources/ttsservice/56000/";
                    case IMAGESERVICE -> System.getenv("PROGRAMDATA") + "/Examplesoft/Resources/imageservice/1000/";
                    default -> null;
                };
                case MACOS, UNIX -> switch (this) {
                    case TTSSERVICE -> "/Library/Application Support/Examplesoft/Resources/ttsservice/56000/";
                    case IMAGESERVICE -> "/Library/Application Support/Examplesoft/Resources/imageservice/1000/";
                    default -> null;
                };
                default -> throw new IllegalArgumentException();
            };
        }

        /**
         * Looks up a known file of this resource by name and returns a DownloadFile holding that
         * name with a fixed hex string and a fixed long. For TTSSERVICE the table is chosen by OS
         * first. IMAGESERVICE ignores the OS. An unknown name returns null, and a null name throws
         * NullPointerException once a switch on the name is reached.
         */
        public DownloadFile getDownloadFile(String name) {
            return switch (this) {
                case TTSSERVICE -> switch (Distribution.getOS()) {
                    // Windows table; each entry pairs the requested name with its own values.
                    case WINDOWS -> switch (name) {
                        case "Anthony22k_NV" -> new DownloadFile(name, "2D353C514BBE040942D8DF687AF61566", 66139199L);
                        case "Julien22k_NV" -> new DownloadFile(name, "EA27004CC91692EADF277977C4BB78B6", 68938708L);
                        case "Louise22k_NV" -> new DownloadFile(name, "74134118B4C7B430D9E65702FB636EC7", 65606883L);
                        case "Melanie22k_NV" -> new DownloadFile(name, "E9D9FE743EF63F50CA71AF4BF74B2E7D", 68485233L);
                        case "Victoire22k_NV" -> new DownloadFile(name, "F5BAB825A4CE4D24745DAD257A76FA1E", 68837137L);
                        case "Julian22k_NV" -> new DownloadFile(name, "23B397D877D9ABB47505C13797078829", 68351600L);
                        case "Melany22k_NV" -> new DownloadFile(name, "B7E5596E4F7EAC0BEC98094168AA0B8D", 68476595L);
                        case "Victoria22k_NV" -> new DownloadFile(name, "D76067DA6275FE3E942B9138C8A4E790", 65684867L);
                        case "Alice22k_NV" -> new DownloadFile(name, "723A819B6A787B29DBEB209D48335E2D", 65633428L);
                        case "Anais22k_NV" -> new DownloadFile(name, "006D411FBA01701D5EAB8318EB672A96", 66030362L);
                        case "Antoine22k_NV" -> new DownloadFile(name, "3A676588874B69B6B1E83BF58870F49D", 68171234L);
                        case "Bruno22k_NV" -> new DownloadFile(name, "5E422D03FA4CAC09B10DEDCCD809C45D", 65626969L);
                        case "Claire22k_NV" -> new DownloadFile(name, "B1C953062BCF3BB008A795BD243C47F7", 65627053L);
                        case "Constance22k_NV" -> new DownloadFile(name, "A56350EE0E6726C04B13AA9D7BD416A8", 65627282L);
                        case "Elise22k_NV" -> new DownloadFile(name, "06D5B4AE1511A935705047FEDB7C2638", 68405863L);
                        case "Julie22k_NV" -> new DownloadFile(name, "515458AF497E32E5C808B02E0E17A375", 66169649L);
                        case "Manon22k_NV" -> new DownloadFile(name, "52E5DF399465D7FED6A0B281C64A41D2", 66151613L);
                        case "Margaux22k_NV" -> new DownloadFile(name, "934ED82D91A08A86193F95440E90D471", 67207356L);
                        case "Valentin22k_NV" -> new DownloadFile(name, "9813EDF0E8CEF423523E15BD032F95A2", 68148639L);
                        case "Amelia22k_NV" -> new DownloadFile(name, "93EEFB0349684EEE9B3E4924B2C514EE", 67069612L);
                        case "AmeliaTeen22k_NV" -> new DownloadFile(name, "9194FAED9111CD46190D90B4AB111116", 65642836L);
                        case "Arthur22k_NV" -> new DownloadFile(name, "191B7D5DCE6639F1E370C433FFAB39D2", 67455689L);
                        case "ArthurTeen22k_NV" -> new DownloadFile(name, "CB4C29ABE712ED06DA4358CF306E22E8", 65642837L);
                        case "Caleb22k_NV" -> new DownloadFile(name, "28FECF49E94B6AA0D251F9E739FD6369", 67023230L);
                        case "CalebTeen22k_NV" -> new DownloadFile(name, "DE9C3D912B126E3F18AE26D97BEFA127", 65642794L);
                        case "Chloe22k_NV" -> new DownloadFile(name, "535121E393C96D581EFEE09FF934993A", 67307509L);
                        case "ChloeTeen22k_NV" -> new DownloadFile(name, "0879785A7DDC3044F7416035E2F35DF0", 65642800L);
                        case "Harry22k_NV" -> new DownloadFile(name, "D4C547BE12582A7D621BA8DE86EF3BE1", 68296308L);
                        case "Lucy22k_NV" -> new DownloadFile(name, "D42BF8B245E8DBD2A6B6EE225BF0B7C1", 66272825L);
                        case "Nizareng22k_NV" -> new DownloadFile(name, "0233081267681E71D4AD43BC6CAA9D43", 66692827L);
                        case "Peter22k_NV" -> new DownloadFile(name, "97ECE79449B0BF6368068079284DDE79", 67199053L);
                        case "QueenElizabeth22k_NV" ->
                                new DownloadFile(name, "D92CEC7AFB03854057E5AB76CD6CCB72", 66526596L);
                        case "Rachel22k_NV" -> new DownloadFile(name, "1898598C485500ADF5CF953A9E557396", 66887720L);
                        case "Rosie22k_NV" -> new DownloadFile(name, "113A851BFF55F353C86D2414AD353992", 68276746L);
                        case "Sophiabtob22k_NV" ->
                                new DownloadFile(name, "73BDE0D2E1B091C9E9FB786332189937", 66881215L);
                        case "Alinora22k_NV" -> new DownloadFile(name, "4632EFE47BB9C87CD589DB57F359818C", 67957955L);
                        case "Baelara22k_NV" -> new DownloadFile(name, "24F5F04707EA9D892F644D24FF985552", 67755474L);
                        case "Camryn22k_NV" -> new DownloadFile(name, "C5AFBBAF0175AE3948DC6F0346A87C77", 67785231L);
                        case "Darian22k_NV" -> new DownloadFile(name, "8C3BDB6A87D5E8C27B1DEC783D430CA2", 67865423L);
                        case "Darius22k_NV" -> new DownloadFile(name, "F64B55A9DF83690AA771D8559EE28B3F", 68650395L);
                        case "Eldowen22k_NV" -> new DownloadFile(name, "BB7EDFCA6035FC36B914B1A7C9D58947", 67781512L);
                        case "Ella22k_NV" -> new DownloadFile(name, "48551ACB96CE052BE227AF3AFAEB58D4", 67459382L);
                        case "EmilioEnglish22k_NV" ->
                                new DownloadFile(name, "BEE950A1A197CCE36CF66A6095D1E0E7", 67611536L);
                        case "Faelena22k_NV" -> new DownloadFile(name, "EA1B7625F73A4B5F05A2CC0A519B02B5", 67779577L);
                        case "Gilthor22k_NV" -> new DownloadFile(name, "8A2EED499A7EEE058A04768C8A0C5606", 67793626L);
                        case "Haldria22k_NV" -> new DownloadFile(name, "58FD8EDB45A5FDE8B07E6E3CC842AE26", 67890425L);
                        case "Ilion22k_NV" -> new DownloadFile(name, "7295FA7DD35B35A93CD6C61BBF5C7E3C", 67832230L);
                        case "Jorvik22k_NV" -> new DownloadFile(name, "70EEB4812915C7591B9A4D5412BA00A6", 67785237L);
                        case "Josh22k_NV" -> new DownloadFile(name, "BDB986F6813F952C6D2DD777E94F0CC2", 67402838L);
                        case "Karen22k_NV" -> new DownloadFile(name, "25111C1E937C2C7D2A35D43D9583A5A1", 66321693L);
                        case "Laura22k_NV" -> new DownloadFile(name, "7CE14F2D2B991CB484EBFF9FF93887F4", 66321649L);
                        case "Lily22k_NV" -> new DownloadFile(name, "70D4878916AC2448EDEF135E65D3514B", 67091212L);
                        case "Lizzie22k_NV" -> new DownloadFile(name, "29639A82A471052D64EB95F5FF638F26", 67978507L);
                        case "Malik22k_NV" -> new DownloadFile(name, "703F98FC6DBD23C4684545E8A2C5729A", 67921708L);
                        case "Micah22k_NV" -> new DownloadFile(name, "78ECB32442F8047702C99AC8381B3127", 66765621L);
                        case "Owen22k_NV" -> new DownloadFile(name, "5B2B120B9A0E44E889AD1B49763DAA9A", 67855976L);
                        case "Rod22k_NV" -> new DownloadFile(name, "A25DA5C543F13EBEA79C9A9BA2F139C0", 67572964L);
                        case "Ryan22k_NV" -> new DownloadFile(name, "02308F305406FB5C2147B7D0A4E159C8", 65917247L);
                        case "Scott22k_NV" -> new DownloadFile(name, "DDEF1B718CF562640ACA36C83297F2FC", 67279212L);
                        case "Sharon22k_NV" -> new DownloadFile(name, "E42B9576BD0F829CD3DFA833E77EB7BF", 66553640L);
                        case "Tamira22k_NV" -> new DownloadFile(name, "DCBA5F888D5AA99091BDAD8561D7AD3B", 68143939L);
                        case "Taylor22k_NV" -> new DownloadFile(name, "652BED8E09A5AD4021AF560A5023CFF7", 66697603L);
                        case "Tiana22k_NV" -> new DownloadFile(name, "D29F517B5D6B089D5CA13DA4AA7B441E", 67831756L);
                        case "Tracy22k_NV" -> new DownloadFile(name, "A700757A78C7836A070FA96957DBA15E", 66784876L);
                        case "ValeriaEnglish22k_NV" ->
                                new DownloadFile(name, "A490CBB7FD62CDE0560362B1127443DE", 67661154L);
                        case "Will22k_NV" -> new DownloadFile(name, "E8CC20AF032F327F620032852D8F8592", 66727232L);
                        default -> null;
                    };
                    // macOS table. It covers the same names as the Windows one, but every name
                    // maps to different values, so a new name must be added to both branches.
                    case MACOS, UNIX -> switch (name) {
                        case "Anthony22k_NV" -> new DownloadFile(name, "59274B61809B7ACDFB64224B16C0E5D7", 66139803L);
                        case "Julien22k_NV" -> new DownloadFile(name, "E4409C2144E6DACA0B5731A6FDCF835F", 68939400L);
                        case "Louise22k_NV" -> new DownloadFile(name, "E5743535941AF28815133D2C46E9BE15", 65607378L);
                        case "Melanie22k_NV" -> new DownloadFile(name, "BB023F3E3EF3DA8FE3B296AD3306D445", 68485913L);
                        case "Victoire22k_NV" -> new DownloadFile(name, "FED46CAFAD135C8304732514747AB804", 68837854L);
                        case "Julian22k_NV" -> new DownloadFile(name, "304FFB3D0236DD476286645AF8AF140A", 68352279L);
                        case "Melany22k_NV" -> new DownloadFile(name, "E8935B261D7714C653F9B1A5BFB0EC56", 68477256L);
                        case "Victoria22k_NV" -> new DownloadFile(name, "7E8463881025BCD835653F05AEB3A202", 65685459L);
                        case "Alice22k_NV" -> new DownloadFile(name, "1AE17C1A8F68C75C4F0B54DBE9ED1AEA", 65633349L);
                        case "Anais22k_NV" -> new DownloadFile(name, "3CA9C658FC48A4C359760420470706CE", 66030347L);
                        case "Antoine22k_NV" -> new DownloadFile(name, "936393843A85FFB454C786065FCEC7BB", 68171263L);
                        case "Bruno22k_NV" -> new DownloadFile(name, "979CDEE076A8D4AFC3F632570C880CFD", 65626887L);
                        case "Claire22k_NV" -> new DownloadFile(name, "80C3571B990725E385E368EE9004C19B", 65626967L);
                        case "Constance22k_NV" -> new DownloadFile(name, "832B68E3D698C98A6C2676027D8813B0", 65627197L);
                        case "Elise22k_NV" -> new DownloadFile(name, "3DBC37F28DCAD041B8EBB6D846E6D9BA", 68405934L);
                        case "Julie22k_NV" -> new DownloadFile(name, "A83FC189519B7728A9A43B031C77FB79", 66169631L);
                        case "Manon22k_NV" -> new DownloadFile(name, "165098476A01F7D9622212E6DDE4B58F", 66151626L);
                        case "Margaux22k_NV" -> new DownloadFile(name, "8E1A36DC5EDC22B23804288CA3836751", 67207374L);
                        case "Valentin22k_NV" -> new DownloadFile(name, "44CB3614393820B36CD6358F6DF239F5", 68148711L);
                        case "Amelia22k_NV" -> new DownloadFile(name, "D36ACB0CF5278550C4F5D3A70AF8E12D", 67070209L);
                        case "AmeliaTeen22k_NV" -> new DownloadFile(name, "B0AB2F983CD64F0DB120F31B21910B5C", 65643358L);
                        case "Arthur22k_NV" -> new DownloadFile(name, "973688C0476CD9EC576BE41FD29948B0", 67456292L);
                        case "ArthurTeen22k_NV" -> new DownloadFile(name, "9D1B03C5E50306040501A8BCA37C41FA", 65643358L);
                        case "Caleb22k_NV" -> new DownloadFile(name, "D5A7AC6839421CDF06E5EEDB09C0E49C", 67023824L);
                        case "CalebTeen22k_NV" -> new DownloadFile(name, "D148B1E5F36CF4B16188C67672F61BF2", 65643312L);
                        case "Chloe22k_NV" -> new DownloadFile(name, "0EB36CCC486C4E990655C29B8DEBF2F2", 67308103L);
                        case "ChloeTeen22k_NV" -> new DownloadFile(name, "A21ED2ED526CCD0D5A20BAFA9DBA864F", 65643312L);
                        case "Harry22k_NV" -> new DownloadFile(name, "29B2D41A66D808608B6F5A766B289D26", 68296940L);
                        case "Lucy22k_NV" -> new DownloadFile(name, "4B94045B008440358AC3F9D5F1337F15", 66273385L);
                        case "Nizareng22k_NV" -> new DownloadFile(name, "C525FE5E5BAA402919F6FECD72AECDAF", 66693431L);
                        case "Peter22k_NV" -> new DownloadFile(name, "C33780121EA087C777EA9E1BA97CE227", 67199652L);
                        case "QueenElizabeth22k_NV" ->
                                new DownloadFile(name, "975A8051CA0D782CFA4118F15DFB7AA1", 66527271L);
                        case "Rachel22k_NV" -> new DownloadFile(name, "74FC0465C9D04124359F51ECDA3C5FF3", 66888316L);
                        case "Rosie22k_NV" -> new DownloadFile(name, "133B3625FE767FAED746B284FD6473E5", 68277375L);
                        case "Sophiabtob22k_NV" ->
                                new DownloadFile(name, "C3EFEEC990FD9011DC4BEE08338EF84F", 65646588L);
                        case "Alinora22k_NV" -> new DownloadFile(name, "D9DA793B37A876148DDB78EBCE269B71", 67958581L);
                        case "Baelara22k_NV" -> new DownloadFile(name, "FCAB54F2628BD71BC2A745A0B7636D4F", 67756096L);
                        case "Camryn22k_NV" -> new DownloadFile(name, "E6AD0713D23AB1DB1F3F9B6467E2BA70", 67785848L);
                        case "Darian22k_NV" -> new DownloadFile(name, "D85B3E023ADB02B3B31BEFDC4B923DE9", 67866043L);
                        case "Darius22k_NV" -> new DownloadFile(name, "6BF1E978CF7814B77278156B67DF34BD", 68651067L);
                        case "Eldowen22k_NV" -> new DownloadFile(name, "6FEE72B8EC22692C4EBE230150F9223F", 67782104L);
                        case "Ella22k_NV" -> new DownloadFile(name, "54D7114E3086A5DDD8C6E1B3ADFCA7CE", 67460021L);
                        case "EmilioEnglish22k_NV" ->
                                new DownloadFile(name, "DBF456A2A895ECB06AA262E52AE0829F", 67612223L);
                        case "Faelena22k_NV" -> new DownloadFile(name, "64D3B42261642561564A7285E84212C7", 67780196L);
                        case "Gilthor22k_NV" -> new DownloadFile(name, "3E9FB7DAC8EBA593EAD47BE6A08FBE23", 67794243L);
                        case "Haldria22k_NV" -> new DownloadFile(name, "CFD9C7A14A861F331E887DF63037091D", 67891053L);
                        case "Ilion22k_NV" -> new DownloadFile(name, "101F7E3277EC60BB8E7D5B59A568F0A8", 67832845L);
                        case "Jorvik22k_NV" -> new DownloadFile(name, "B9CEBBC61BB37941A7C62B91C6E140A6", 67785849L);
                        case "Josh22k_NV" -> new DownloadFile(name, "6F25F4301FA1A6014776C8C33C7905AB", 67403471L);
                        case "Karen22k_NV" -> new DownloadFile(name, "C360504D7D60D875C065038B81DC711A", 66322305L);
                        case "Laura22k_NV" -> new DownloadFile(name, "C7C00100E623962D7174890E593478AD", 66322257L);
                        case "Lily22k_NV" -> new DownloadFile(name, "2436B5A6621A33C25E17D94B90A50B98", 65644270L);
                        case "Lizzie22k_NV" -> new DownloadFile(name, "5DADDF1286928E05FB56FEE65EE37E15", 67979158L);
                        case "Malik22k_NV" -> new DownloadFile(name, "6B6BB5782833E6F72D8FB05584B1B7AA", 67922373L);
                        case "Micah22k_NV" -> new DownloadFile(name, "B2104C6F3B973C0365099E86CC0A6D25", 66766273L);
                        case "Owen22k_NV" -> new DownloadFile(name, "3D49C3D1610738187D93F5FEDD77F039", 67856627L);
                        case "Rod22k_NV" -> new DownloadFile(name, "566491981902AD35DA9F04CFEA87681C", 67573594L);
                        case "Ryan22k_NV" -> new DownloadFile(name, "8098A345AE345227611EAD31B67F1FE4", 65917814L);
                        case "Scott22k_NV" -> new DownloadFile(name, "91835C2E1F61461163CEF09866D7943E", 67279871L);
                        case "Sharon22k_NV" -> new DownloadFile(name, "B81BCA6B8A8D7C256013D482F957B8F5", 66554274L);
                        case "Tamira22k_NV" -> new DownloadFile(name, "C32D91032B77A9D27057A4A5ADD1191C", 68144589L);
                        case "Taylor22k_NV" -> new DownloadFile(name, "568D8E3226B71DC2822BB8EF2A71A071", 66698267L);
                        case "Tiana22k_NV" -> new DownloadFile(name, "F68B53DB5AAD53831F7CC61B683C9EFC", 67832419L);
                        case "Tracy22k_NV" -> new DownloadFile(name, "A6E07A8EA03915D3C4945D2FEABA9ED7", 66785492L);
                        case "ValeriaEnglish22k_NV" ->
                                new DownloadFile(name, "EBEDFAC5AFFE462624CC1EB6BACBC58C", 67661844L);
                        case "Will22k_NV" -> new DownloadFile(name, "CC2BFF3C2B970132A8BDA6FB36343D59", 66727866L);
                        default -> null;
                    };
                    // Only Windows and macOS have TTSSERVICE files; any other OS throws
                    // IllegalArgumentException instead of returning null.
                    default -> throw new IllegalArgumentException();
                };

                // Sole IMAGESERVICE entry, returned on every OS, including ones that
                // getDownloadPath rejects.
                case IMAGESERVICE -> switch (name) {
                    case "CommonChild" -> new DownloadFile(name, "b12ed5105abcf52e03cf0e63f92f2b99", 292623704L);
                    default -> null;
                };
                default -> throw new IllegalArgumentException();
            };
        }
    }

    public static OS getOS() {
        String os = System.getProperty("os.name");

        os = os.toLowerCase(Locale.ENGLISH);
        if (os.contains("windows"))
            return OS.WINDOWS;
        else if (os.contains("linux") || os.contains("mpe/ix") || os.contains("freebsd") || os.contains("irix") || os.contains("digital unix") || os.contains("unix"))
            return OS.UNIX;
        else if (os.contains("mac os"))
            return OS.MACOS;
        else if (os.contains("sun os") || os.contains("sunos") || os.contains("solaris"))
            return OS.POSIX_UNIX;
        else if (os.contains("hp-ux") || os.contains("aix"))
            return OS.POSIX_UNIX;
        else
            return OS.OTHER;
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Reports the Java specification name and version, not the name or build of the runtime that
     * implements it.
     */
    public static String getRuntimeName() {
        return System.getProperty("java.specification.name");
    }

    public static String getRuntimeVersion() {
        return System.getProperty("java.specification.version");
    }

    /**
     * Returns Runtime.totalMemory, the heap the JVM has currently reserved, including the part
     * that is still free.
     */
    public static long getUsedMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Updates the shared CONFIG in memory first and only then writes it to path plus the config
     * filename, so the getters see the new values even if the write throws IOException. The target
     * folder comes from the caller and need not be the install root that the static block reads
     * from. Any mode other than DEVELOPMENT is stored as "production". A null mode or proxy
     * removes its keys, so the getters fall back to their defaults.
     */
    public static void setConfiguration(String path, boolean autoupdate, ServerSetting.Mode mode, HttpHost proxy) throws IOException {
        CONFIG.setProperty("autoupdate", String.valueOf(autoupdate));
        if (mode != null) {
            switch (mode) {
                case DEVELOPMENT -> CONFIG.setProperty("server-mode", "development");
                default -> CONFIG.setProperty("server-mode", "production");
            }
        } else {
            CONFIG.remove("server-mode");
        }

        if (proxy != null) {
            CONFIG.setProperty("server-proxyhost", proxy.getHostName());
            CONFIG.setProperty("server-proxyport", String.valueOf(proxy.getPort()));
            CONFIG.setProperty("server-proxyscheme", proxy.getSchemeName());
        } else {
            CONFIG.remove("server-proxyhost");
            CONFIG.remove("server-proxyport");
            CONFIG.remove("server-proxyscheme");
        }

        try (FileWriter writer = new FileWriter(path + CONFIG_FILENAME, StandardCharsets.UTF_8)) {
            CONFIG.store(writer, null);
        }
    }

    /**
     * A setting such as "update-source": the system property of that name, else the config
     * file's key, else null.
     */
    public static String getSetting(String key) {
        return System.getProperty(key, CONFIG.getProperty(key));
    }

    /**
     * Returns true when the key is absent. Otherwise Boolean.parseBoolean accepts only "true", in
     * any letter case, so a stored "yes" reads as false.
     */
    public static boolean isAutoUpdate() {
        return Boolean.parseBoolean(CONFIG.getProperty("autoupdate", "true"));
    }

    /**
     * Only the exact text "development" selects DEVELOPMENT; an absent key or any other value
     * means PRODUCTION.
     */
    public static ServerSetting.Mode getServerMode() {
        if (CONFIG.getProperty("server-mode", "production").equals("development"))
            return ServerSetting.Mode.DEVELOPMENT;
        return ServerSetting.Mode.PRODUCTION;
    }

    /**
     * A proxy exists only when a host is stored; the port defaults to 3128 and the scheme to
     * "http". For example, a stored host "proxy.local" alone gives HttpHost("proxy.local", 3128,
     * "http"). A non-numeric stored port makes Integer.valueOf throw NumberFormatException.
     */
    public static HttpHost getProxy() {
        if (CONFIG.getProperty("server-proxyhost") != null)
            return new HttpHost(CONFIG.getProperty("server-proxyhost"), Integer.valueOf(CONFIG.getProperty("server-proxyport", "3128")), CONFIG.getProperty("server-proxyscheme", "http"));
        return null;
    }
}
