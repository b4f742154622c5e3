/*
 * Drives a JavaFX screen where the user picks one of the profiles fetched from the server. The
 * screen also has an invite entry, create and import buttons, a back button and a toggle that
 * switches the list into edit mode. initialize must run first: it builds the invite element and
 * profile list, wires the handlers and applies English texts through setLanguage. queryGetProfiles
 * then fills the list asynchronously, and server callbacks move onto the JavaFX thread with
 * Platform.runLater before touching controls. User choices leave through three private relays that
 * post to the JavaFX thread and read the single registered OnSelectProfileActionListener under
 * this object's lock, so the host may swap the listener from any thread.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.serverservice.apiv2.tasks.GetProfilesTask;
import com.ht.serverservice.apiv2.tasks.UnlinkProfileTask;
import com.ht.serverservice.apiv2.tasks.messages.GetProfilesMessage;
import com.ht.serverservice.apiv2.tasks.messages.UnlinkProfileMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;

/**
 * The injected controls must be present before initialize runs, because initialize dereferences
 * them directly without null checks.
 */
public class SelectProfileController implements Initializable
{
   // ================================================================================================================== CONSTANTS
   private static final String TAG = SelectProfileController.class.getSimpleName();

   /**
    * Loaded once per controller instance from the classpath and scaled to 30 pixels high. With
    * width 0 and preserveRatio true, JavaFX derives the width from the aspect ratio, so a 60x60
    * source becomes 30x30. Used only as the title label's graphic in setToolTip.
    */
   private final Image TOOLTIP_IMG  = new Image(this.getClass().getResource("/com/ht/utilities/ressources/images/help_30.png").toExternalForm(),
                                                0,30, // w,h
                                                true, // preserveRatio
                                                false); // smooth;

   /**
    * BACK comes from both the back button and the Escape key. INVITE comes from the invite list
    * element. CREATEPROFILE and ADDPROFILE come from the create button and from the button
    * labelled with the import string.
    */
   public enum SelectProfileAction { BACK, INVITE, CREATEPROFILE, ADDPROFILE }

   /**
    * The controller calls these only on the JavaFX application thread and while holding this
    * controller's lock, so an implementation must not block waiting on another thread that needs
    * that lock.
    */
   public interface OnSelectProfileActionListener
   {
     /**
      * Receives one of the SelectProfileAction values; the controller does not act on the action
      * itself.
      */
     public void onButtonPressedAction(SelectProfileAction selectProfileAction);
     /**
      * Called instead of onSelectProfileDone when a list row is chosen while the edit toggle is
      * selected.
      */
     public void onEditProfile(Profile profile);
     /**
      * Called when a row is chosen outside edit mode, or from queryGetProfiles when the requested
      * UUID matches an unlocked profile in the result.
      */
     public void onSelectProfileDone(Profile profile);
   }

   // ================================================================================================================== PRIVATE VARIABLES
   private Locale          mLanguage;

   // ================================================================================================================== PUBLIC VARIABLES
   @FXML
   public AnchorPane ProfileSelectAP;
   public AnchorPane DPIAwareAP;
   public Label mTitleLb;
   public Label mSubTitleLb;
   /**
    * Holds the invite element that initialize creates.
    */
   public StackPane mInviteSP;
   /**
    * Holds the profile list; initialize caps its maximum width.
    */
   public StackPane mContentSP;
   public Button mCreateProfileBtn;
   public Button mAddProfileBtn;
   /**
    * Parent of mBackBtn; enableBackBtn removes and re-adds the button here rather than hiding it.
    */
   public StackPane mBackSP;
   public Button mBackBtn;
   /**
    * Its managed flag follows its visibility, and queryGetProfiles hides it when no profiles are
    * returned.
    */
   public ToggleButton mEditProfileTBtn;
   /**
    * Shows server and fetch errors; cleared when an unlink starts and when a profile list arrives.
    */
   public Label mMessageLb;
   /**
    * Shown while a getProfiles or unlinkProfile request is pending, and hidden again when its
    * result callback runs.
    */
   public StackPane mProgressSP;

   // ================================================================================================================== PRIVATE DATA
   private ProfileListViewElement mInviteLVE;
   /**
    * The list's content is replaced through setProfileLst each time queryGetProfiles gets a
    * result.
    */
   private ProfileListView mProfileLV;
   /**
    * Single listener slot, written by the synchronized setter and read inside synchronized blocks
    * by the relays; while it is null, events are dropped.
    */
   private OnSelectProfileActionListener mOnSelectProfileActionListener;

   // ================================================================================================================== EVENT HANDLING
   public synchronized void setOnSelectProfileActionListener(OnSelectProfileActionListener listener)
   {
      // Synchronized on this, the same lock the relays take, so the JavaFX thread sees the new
      // listener on its next read.
      mOnSelectProfileActionListener = listener;
   }

   /**
    * Posts the action to the JavaFX thread. The listener is read when the posted task runs, not
    * when the action is raised, so a listener set in between still receives it and one cleared in
    * between drops it silently.
    */
   private void onButtonPressedAction(SelectProfileAction selectProfileAction)
   {
     Platform.runLater( () ->
     {
       synchronized(this)
       {
         if(mOnSelectProfileActionListener!=null) mOnSelectProfileActionListener.onButtonPressedAction(selectProfileAction);
       }
     });
   }

   /**
    * Same relay pattern as onButtonPressedAction, forwarding the profile chosen in edit mode.
    */
   private void onEditProfile(Profile profile)
   {
     Platform.runLater( () ->
     {
       synchronized(this)
       {
         if(mOnSelectProfileActionListener!=null) mOnSelectProfileActionListener.onEditProfile(profile);
       }
     });
   }

   /**
    * Same relay pattern, forwarding the profile chosen outside edit mode or auto-selected by
    * queryGetProfiles.
    */
   private void onSelectProfileDone(Profile profile)
   {
     Platform.runLater( () ->
     {
       synchronized(this)
       {
         if(mOnSelectProfileActionListener!=null) mOnSelectProfileActionListener.onSelectProfileDone(profile);
       }
     });
   }

   // ================================================================================================================== OVERRIDDEN METHODS
   @Override
   public void initialize(URL url, ResourceBundle rb)
   {
      // The invite entry is a list element with no profile and a fixed RGB colour. It sits in its
      // own pane above the list rather than inside ProfileListView.
      mInviteLVE = new ProfileListViewElement(null, Color.color(0.945, 0.4, 0.145));
      mInviteLVE.getContent().getStyleClass().addAll("profile-list-view-element");
      mInviteSP.getChildren().add(mInviteLVE);

      mProfileLV = new ProfileListView();
      // Caps the list pane at half the primary screen's usable width; visual bounds 1920 wide give
      // a 960 maximum. The width is read once here, so later screen changes do not update it.
      mContentSP.setMaxWidth(Screen.getPrimary().getVisualBounds().getWidth()/2.0);
      mContentSP.getChildren().add(mProfileLV);

      // Binding managed to visible makes the parent layout reclaim the toggle's space when it is
      // hidden, instead of leaving a gap.
      mEditProfileTBtn.managedProperty().bind(mEditProfileTBtn.visibleProperty());

      // Selection is routed by the edit toggle's state, and removal goes through a confirmation
      // dialog before any server call.
      mProfileLV.setOnProfileListViewListener(new ProfileListView.OnProfileListViewListener()
      {
        @Override
        public void onProfileSelected(ProfileListViewElement item)
        {
          // The toggle is read at click time, so the same row opens the editor or finishes
          // selection depending on the current mode.
          if(mEditProfileTBtn.isSelected()==true)
            onEditProfile(item.getProfile());
          else
            onSelectProfileDone(item.getProfile());
        }

        @Override
        public void onRemoveProfileClick(ProfileListViewElement item)
        {
          // Asks for confirmation first. Only the CENTER button starts the unlink; any other
          // button falls into default and does nothing.
          MessageManager.addMessage(new Message(new MessageManager.OnMessageListener()
                                                {
                                                  @Override
                                                  public void onNewMessageRx(MessageManager.MessageRx messageRx)
                                                  {
                                                    switch(messageRx.MessageButton)
                                                    {
                                                      case CENTER:
                                                        try
                                                        {
                                                          // Shows progress and clears any earlier error before
                                                          // the request; onUnlinkProfileEvent hides the
                                                          // progress again.
                                                          mProgressSP.setVisible(true);
                                                          mMessageLb.setText("");

                                                          // Unlinks by the row's profile UUID; the listener
                                                          // receives either the unlink result or a server
                                                          // status event.
                                                          ServerService.unlinkProfile(item.getProfile().getUUID(),
                                                                                      new UnlinkProfileTask.UnlinkProfileMessageListener()
                                                          {
                                                            @Override
                                                            public void onUnlinkProfileEvent(UnlinkProfileMessage message)
                                                            {
                                                              // The result callback is moved to the JavaFX thread
                                                              // before it touches labels.
                                                              Platform.runLater(() ->
                                                              {
                                                                mProgressSP.setVisible(false);
                                                                // On ERROR, the error code picks a localized
                                                                // message, and any unmatched code shows the generic
                                                                // server error. On SUCCESS, the list is fetched
                                                                // again with a null UUID, so nothing is
                                                                // auto-selected afterwards. Any other result only
                                                                // hides the progress.
                                                                switch(message.getResult())
                                                                {
                                                                  case ERROR:
                                                                    switch(message.getErrorCode())
                                                                    {
                                                                      case INVALID_PROFILEUUID: mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_UNLINKPROFILEMESSAGE_INVALID_PROFILEUUID"));  break;
                                                                      case UNDEFINED:           mMessageLb.setText(Strings.getString(mLanguage,"SERVER_ERR_UNLINKPROFILEMESSAGE_UNDEFINED"));           break;
                                                                    default:
                                                                      mMessageLb.setText(Strings.getString(mLanguage,"FORM_SERVER_ERR"));
                                                                      break;
                                                                    }
                                                                    break;
                                                                  case SUCCESS: queryGetProfiles(null); break;
                                                                }
                                                              }); // Platform.runLater(() ->
                                                            }

                                                            @Override
                                                            public void onServerServiceEvent(ServerMessage message)
                                                            {
                                                              Platform.runLater(() -> {
                                                                                         // Only BUSY is handled: it shows a yes/no message.
                                                                                         // The CENTER button leaves the request alone, and
                                                                                         // any other button calls abordConnection on the
                                                                                         // server message.
                                                                                         switch(message.getServerStatus())
                                                                                         {
                                                                                           case BUSY:
                                                                                             MessageManager.addMessage(new Message(new MessageManager.OnMessageListener()
                                                                                                                                   {
                                                                                                                                     @Override
                                                                                                                                     public void onNewMessageRx(MessageManager.MessageRx messageRx)
                                                                                                                                     {
                                                                                                                                       switch(messageRx.MessageButton)
                                                                                                                                       {
                                                                                                                                         case CENTER: break;
                                                                                                                                         default: message.abordConnection();  break;
                                                                                                                                       }
                                                                                                                                     }
                                                                                                                                   },
                                                                                                                                   Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, // formConfig
                                                                                                                                   Strings.getString(mLanguage,"MESSAGE_SERVER_BUSY"), // headerTxt
                                                                                                                                   Strings.getString(mLanguage,"SUB_MESSAGE_SERVER_BUSY"),// bodyTxt

                                                                                                                                   Strings.getString(mLanguage,"MESSAGE_BTN_YES"),
                                                                                                                                   Strings.getString(mLanguage,"MESSAGE_BTN_NO")));
                                                                                                break;
                                                                     default: break;
                                                                                         }
                                                                                       });} //Platform.runLater
                                                          });
                                                        }
                                                        catch(Exception e)
                                                        {
                                                          mProgressSP.setVisible(false);
                                                          // Failures thrown while starting the unlink are
                                                          // wrapped as a GENERAL HTException and reported with
                                                          // an English locale, while queryGetProfiles reports
                                                          // with mLanguage.
                                                          ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,
                                                                                                    new HTException(HTException.Type.GENERAL, TAG, e)));
                                                        }
                                                        break;
                                                      default: break;
                                                    }
                                                  }
                                                },
                                                Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, // formConfig
                                                Strings.getString(mLanguage, "SELECTPROFILE_REMOVE_USER_CONFIRM"), //headerTxt
                                                Strings.getString(mLanguage, "SELECTPROFILE_REMOVE_USER_CONFIRM_SUB"), // bodyTxt

                                                Strings.getString(mLanguage, "MESSAGE_BTN_YES"),
                                                Strings.getString(mLanguage, "MESSAGE_BTN_NO")));
        }
      });

      // Hovering highlights the invite entry through setFocus, and the exit handler below clears
      // it again.
      mInviteLVE.setOnMouseEntered(new EventHandler<MouseEvent>()
                                   {
                                     @Override
                                     public void handle(MouseEvent event)
                                     {
                                       mInviteLVE.setFocus(true);
                                     }
                                   });

      mInviteLVE.setOnMouseExited(  new EventHandler<MouseEvent>()
                                   {
                                     @Override
                                     public void handle(MouseEvent event)
                                     {
                                       mInviteLVE.setFocus(false);
                                     }
                                   });

      // Clicking the invite entry raises INVITE.
      mInviteLVE.setOnMouseClicked(  new EventHandler<MouseEvent>()
                                   {
                                     @Override
                                     public void handle(MouseEvent click)
                                     {
                                       onButtonPressedAction(SelectProfileAction.INVITE);
                                     }
                                   });

      // These are mouse-click handlers, not action handlers, so keyboard activation of the button
      // does not raise CREATEPROFILE or ADDPROFILE.
      mCreateProfileBtn.setOnMouseClicked( new EventHandler<MouseEvent>()
                                        {
                                          @Override
                                          public void handle(MouseEvent click)
                                          {
                                            onButtonPressedAction(SelectProfileAction.CREATEPROFILE);
                                          }
                                        });

      mAddProfileBtn.setOnMouseClicked( new EventHandler<MouseEvent>()
                                        {
                                          @Override
                                          public void handle(MouseEvent click)
                                          {
                                            onButtonPressedAction(SelectProfileAction.ADDPROFILE);
                                          }
                                        });

      // Switching the toggle moves the list into or out of edit mode, then reapplies the current
      // language so the title, subtitle and toggle texts change to their edit or normal strings.
      mEditProfileTBtn.selectedProperty().addListener(new ChangeListener<Boolean>()
      {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
        {
          mProfileLV.setEdited(newValue);
          setLanguage(mLanguage);
        }
      });

      // Escape raises BACK and every other key is ignored. Key events reach this handler only
      // while the pane or a descendant holds focus.
      ProfileSelectAP.setOnKeyPressed(new EventHandler<KeyEvent>()
                                      {
                                        @Override
                                        public void handle(KeyEvent ke)
                                        {

                                          switch(ke.getCode())
                                          {
                                            case ESCAPE: onButtonPressedAction(SelectProfileAction.BACK); break;
                                          }
                                        }
                                      });

      // Raises the same BACK action as Escape, but only for mouse clicks.
      mBackBtn.setOnMouseClicked( new EventHandler<MouseEvent>()
                                  {
                                    @Override
                                    public void handle(MouseEvent click)
                                    {
                                      onButtonPressedAction(SelectProfileAction.BACK);
                                    }
                                  });

      // Applied last, so the controls and the toggle listener already exist. This also sets
      // mLanguage, which stays null until here.
      setLanguage(Locale.ENGLISH);
   }

   public void freeRessources() {}
   @Override
   protected void finalize() {}

   // ================================================================================================================== PUBLIC METHODS
   public void setToolTip(Tooltip toolTip)
   {
     // A null tooltip removes the help icon and the tooltip from the title. Otherwise the icon is
     // shown and the tooltip is attached to the title label.
     if(toolTip==null)
     {
       mTitleLb.setGraphic(null);
       mTitleLb.setTooltip(null);
     }
     else
     {
       mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
       mTitleLb.setTooltip(toolTip);
     }
   }

   public void enableBackBtn(boolean value)
   {
     // false detaches the button from mBackSP. true re-adds it only when it is absent, because
     // JavaFX rejects adding a node that is already in the same children list. A re-added button
     // goes to the end of mBackSP's children.
     if(value==false)
     {
       mBackSP.getChildren().remove(mBackBtn);
     }
     else
     {
       if(mBackSP.getChildren().contains(mBackBtn)==false)
         mBackSP.getChildren().add(mBackBtn);
     }
   }

   /**
    * Requests the profile list and, if profileUUID names an unlocked profile in the result,
    * selects it automatically; pass null to only refresh. The method returns once the request is
    * started, and results are applied later on the JavaFX thread.
    */
   public void queryGetProfiles(String profileUUID)
   {
     // Progress is shown before the call and hidden when onGetProfilesEvent runs.
     mProgressSP.setVisible(true);
     try {
             ServerService.getProfiles(new GetProfilesTask.GetProfilesMessageListener()
                                       {
                                         @Override
                                         public void onGetProfilesEvent(GetProfilesMessage message)
                                         {
                                           Platform.runLater(() ->
                                           {
                                             mProgressSP.setVisible(false);
                                             try
                                             {
                                               mMessageLb.setText("");
                                               // If this throws Apiv2Exception, the list and the
                                               // toggle keep their previous state and only the
                                               // error label changes.
                                               List<Profile> profileLst = message.getProfiles(Distribution.PRODUCTNAME.getPublicPath()).getProfileLst();
                                               mProfileLV.setProfileLst(profileLst);
                                               // Resetting the toggle after a refresh leaves edit
                                               // mode; if it was selected, its change listener also
                                               // restores the normal texts.
                                               mEditProfileTBtn.setSelected(false);
                                               if(profileLst!=null)
                                               {
                                                 // The edit toggle is shown only when at least one
                                                 // profile exists, and a null list hides it as well.
                                                 mEditProfileTBtn.setVisible(profileLst.isEmpty()==false);

                                                 // Auto-select the requested profile if it is present and unlocked
                                                 for(Profile profile: profileLst)
                                                 {
                                                   // Locked profiles are never auto-selected. A null
                                                   // profileUUID matches nothing because equals(null)
                                                   // is false, and only the first match is taken. The
                                                   // selection happens after the full list is already
                                                   // shown.
                                                   if(profile.getLocked()==false && profile.getUUID().equals(profileUUID))
                                                   {
                                                     onSelectProfileDone(profile);
                                                     break;
                                                   }
                                                 }
                                               }
                                               else
                                                  mEditProfileTBtn.setVisible(false);
                                             }
                                             catch(Apiv2Exception e)
                                             {
                                               // Maps the exception's code to a localized message:
                                               // 100, 101 and 102 each have their own string key,
                                               // and any other code shows the generic server error.
                                               switch(e.ExceptionType.getCode())
                                               {
                                                 case 100:  mMessageLb.setText(Strings.getString(mLanguage,"SELECTPROFILE_ERR_CLONED"));    break;
                                                 case 101:  mMessageLb.setText(Strings.getString(mLanguage,"SELECTPROFILE_ERR_IO"));        break;
                                                 case 102:  mMessageLb.setText(Strings.getString(mLanguage,"SELECTPROFILE_ERR_OUTOFSYNC")); break;
                                                 default:   mMessageLb.setText(Strings.getString(mLanguage,"FORM_SERVER_ERR"));             break;
                                               }
                                             }
                                           }); // Platform.runLater(() ->
                                         }

                                         @Override
                                         public void onServerServiceEvent(ServerMessage message)
                                         {
                                           Platform.runLater(() ->
                                           {
                                           // Same BUSY handling as in the unlink flow: a yes/no
                                           // message where CENTER leaves the connection alone and
                                           // any other button aborts it.
                                           switch(message.getServerStatus())
                                           {
                                             case BUSY:
                                                 MessageManager.addMessage(new Message(new MessageManager.OnMessageListener()
                                                                                       {
                                                                                         @Override
                                                                                         public void onNewMessageRx(MessageManager.MessageRx messageRx)
                                                                                         {
                                                                                           switch(messageRx.MessageButton)
                                                                                           {
                                                                                             case CENTER: break;
                                                                                             default: message.abordConnection();  break;
                                                                                           }
                                                                                         }
                                                                                       },
                                                                                       Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, // formConfig
                                                                                       Strings.getString(mLanguage,"MESSAGE_SERVER_BUSY"), // headerTxt
                                                                                       Strings.getString(mLanguage,"SUB_MESSAGE_SERVER_BUSY"),// bodyTxt
                                                                                       Strings.getString(mLanguage,"MESSAGE_BTN_YES"),
                                                                                       Strings.getString(mLanguage,"MESSAGE_BTN_NO")));
                                                                   break;
                                             default: break;
                                            }
                                           });} //Platform.runLater
                                       });
     }
     catch(Exception e)
     {
       mProgressSP.setVisible(false);
       // Errors thrown while starting the request are wrapped as a GENERAL HTException and
       // reported in the current language.
       ExceptionManager.add(new ExceptionManager(mLanguage,
                                                 new HTException(HTException.Type.GENERAL, TAG, e)));
     }
   }

   /**
    * Stores the locale for later callbacks and rewrites the visible texts. The title, subtitle and
    * toggle text depend on the toggle state, so the toggle listener calls this again on every
    * change.
    */
   public void setLanguage(Locale language)
   {
     mLanguage = language;

     mInviteLVE.setName(Strings.getString(language,"SELECTPROFILE_INVITE"));
     mAddProfileBtn.setText(Strings.getString(language,"SELECTPROFILE_IMPORT"));
     mCreateProfileBtn.setText(Strings.getString(language,"SELECTPROFILE_CREATE"));

     if(mEditProfileTBtn.isSelected())
     {
       mTitleLb.setText(Strings.getString(language,"SELECTPROFILE_TITLE_EDIT"));
       mSubTitleLb.setText(Strings.getString(language,"SELECT_PROFILE_SUBTITLE_EDIT"));
       mEditProfileTBtn.setText(Strings.getString(language,"SELECTPROFILE_BTN_EDIT"));
     }
     else
     {
       // The first '#' in the title string is replaced with the product family name; a title
       // without '#' is shown unchanged.
       mTitleLb.setText(Strings.getString(language,"SELECTPROFILE_TITLE").replaceFirst("#", Distribution.PRODUCTNAME.getFamilyName()));
       mSubTitleLb.setText(Strings.getString(language,"SELECT_PROFILE_SUBTITLE"));
       mEditProfileTBtn.setText(Strings.getString(language,"SELECTPROFILE_BTN"));
      }
     // The back button text is set even while enableBackBtn has detached the button, so the text
     // is correct when the button is re-added.
     mBackBtn.setText(Strings.getString(language,"BACK_BTN"));
   }
}
