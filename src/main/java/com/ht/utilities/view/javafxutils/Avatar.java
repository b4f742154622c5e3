/*
 * Displays a user picture clipped to a circle over a colored disc, in one of four fixed sizes, and
 * lets the user replace it while editable. setPicture shows a server picture, reading a locally
 * cached copy named after its UUID or downloading it first behind a progress indicator. While
 * editable, hovering grows an edit icon and a click opens a file chooser; the picked image is
 * scaled and center-cropped to 250 by 250. mOriginalPicture marks that a user pick is showing, in
 * which case getPicture writes the cropped image to a file. Every change of the shown image flips
 * the boolean from changeAvatarProperty.
 */
package com.ht.utilities.view.javafxutils;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.apiv2.param.profiles.Picture;
import com.ht.serverservice.apiv2.tasks.GetPictureFromCloudTask;
import com.ht.serverservice.apiv2.tasks.messages.GetPictureFromCloudMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class Avatar extends AnchorPane
{
	private final static String TAG = Avatar.class.getSimpleName();
	/**
	 * Extension of cached server pictures, appended to the picture UUID inside the public path.
	 */
	private final static String AVATAR_FILEEXT = ".avatar";
	/**
	 * Prefix of the file getPicture writes, followed by this instance's hashCode and the picked
	 * file's extension.
	 */
	private final static String AVATAR_FILENAME = "avatar_";
	
	private final Image PICTURE_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/haylem-5_250.png"), 0, 250, true, false);
	private final Image EDIT_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/edit_30.png"), 0, 30, true, false);
	
	/**
	 * Radii per Size; each gives a square of twice the radius, so SMALL is 30 by 30 and XLARGE 250
	 * by 250.
	 */
	private final double IMG_RADIUS_SMALL = 15;
	private final double IMG_RADIUS_MEDIUM = 25;
	private final double IMG_RADIUS_LARGE = 50;
	private final double IMG_RADIUS_XLARGE = 125;
	
	private VBox mContent;
	private ImageView mPictureIV;
	private ImageView mEditIV;
	private StackPane mProgressSP;
	/**
	 * The file the user last picked; non-null only while that pick is the shown image, and cleared
	 * by every setPicture path.
	 */
	private File mOriginalPicture;
	private boolean mIsEditable;
	/**
	 * Owner of the chooser dialog; may be null, which opens the dialog without an owner.
	 */
	private Stage mFileChooserStage;
	private Locale mLanguage;
	/**
	 * Flipped on each change of the shown image, so observers get notified on every switch rather
	 * than reading a meaningful value.
	 */
	private SimpleBooleanProperty mSwitchState = new SimpleBooleanProperty(false);
	
	public static enum Size
	{
		SMALL,
		MEDIUM,
		LARGE,
		XLARGE;
	}
	
	/**
	 * A null size throws NullPointerException at the switch. Each case gives the background disc,
	 * the picture fit, the circular clip and this pane's fixed size the same diameter.
	 */
	public Avatar(Color backgroundColor, Size size)
	{
		mPictureIV = new ImageView(PICTURE_IMG);
		mPictureIV.setPreserveRatio(true);
		mContent = new VBox();
		mContent.setAlignment(Pos.CENTER);
		Circle c = null;
		switch(size)
		{
			case SMALL :
				c = new Circle(IMG_RADIUS_SMALL, IMG_RADIUS_SMALL, IMG_RADIUS_SMALL, backgroundColor);
				mPictureIV.setFitHeight(2.0*IMG_RADIUS_SMALL);
				mPictureIV.setFitWidth(2.0*IMG_RADIUS_SMALL);
				mContent.setClip(new Circle(IMG_RADIUS_SMALL, IMG_RADIUS_SMALL, IMG_RADIUS_SMALL));
				this.setWidth(2.0*IMG_RADIUS_SMALL);
				this.setHeight(2.0*IMG_RADIUS_SMALL);
				this.setMinSize(2.0*IMG_RADIUS_SMALL, 2.0*IMG_RADIUS_SMALL);
				this.setMaxSize(2.0*IMG_RADIUS_SMALL, 2.0*IMG_RADIUS_SMALL);
				break;
			case MEDIUM :
				c = new Circle(IMG_RADIUS_MEDIUM, IMG_RADIUS_MEDIUM, IMG_RADIUS_MEDIUM, backgroundColor);
				mPictureIV.setFitHeight(2.0*IMG_RADIUS_MEDIUM);
				mPictureIV.setFitWidth(2.0*IMG_RADIUS_MEDIUM);
				mContent.setClip(new Circle(IMG_RADIUS_MEDIUM, IMG_RADIUS_MEDIUM, IMG_RADIUS_MEDIUM));
				this.setWidth(2.0*IMG_RADIUS_MEDIUM);
				this.setHeight(2.0*IMG_RADIUS_MEDIUM);
				this.setMinSize(2.0*IMG_RADIUS_MEDIUM, 2.0*IMG_RADIUS_MEDIUM);
				this.setMaxSize(2.0*IMG_RADIUS_MEDIUM, 2.0*IMG_RADIUS_MEDIUM);
				break;
			case LARGE :
				c = new Circle(IMG_RADIUS_LARGE, IMG_RADIUS_LARGE, IMG_RADIUS_LARGE, backgroundColor);
				mPictureIV.setFitHeight(2.0*IMG_RADIUS_LARGE);
				mPictureIV.setFitWidth(2.0*IMG_RADIUS_LARGE);
				mContent.setClip(new Circle(IMG_RADIUS_LARGE, IMG_RADIUS_LARGE, IMG_RADIUS_LARGE));
				this.setWidth(2.0*IMG_RADIUS_LARGE);
				this.setHeight(2.0*IMG_RADIUS_LARGE);
				this.setMinSize(2.0*IMG_RADIUS_LARGE, 2.0*IMG_RADIUS_LARGE);
				this.setMaxSize(2.0*IMG_RADIUS_LARGE, 2.0*IMG_RADIUS_LARGE);
				break;
			case XLARGE :
				c = new Circle(IMG_RADIUS_XLARGE, IMG_RADIUS_XLARGE, IMG_RADIUS_XLARGE, backgroundColor);
				mPictureIV.setFitHeight(2.0*IMG_RADIUS_XLARGE);
				mPictureIV.setFitWidth(2.0*IMG_RADIUS_XLARGE);
				mContent.setClip(new Circle(IMG_RADIUS_XLARGE, IMG_RADIUS_XLARGE, IMG_RADIUS_XLARGE));
				this.setWidth(2.0*IMG_RADIUS_XLARGE);
				this.setHeight(2.0*IMG_RADIUS_XLARGE);
				this.setMinSize(2.0*IMG_RADIUS_XLARGE, 2.0*IMG_RADIUS_XLARGE);
				this.setMaxSize(2.0*IMG_RADIUS_XLARGE, 2.0*IMG_RADIUS_XLARGE);
				break;
		}

		mEditIV = new ImageView(EDIT_IMG);
		mEditIV.setRotate(90);
		AnchorPane.setBottomAnchor(mEditIV, 5.0);
		AnchorPane.setRightAnchor(mEditIV, 5.0);
		
		AnchorPane.setTopAnchor(mContent, 0.0);
		AnchorPane.setBottomAnchor(mContent, 0.0);
		AnchorPane.setLeftAnchor(mContent, 0.0);
		AnchorPane.setRightAnchor(mContent, 0.0);
		mContent.getChildren().addAll(mPictureIV);
		
		mProgressSP = new StackPane();
		mProgressSP.setVisible(false);
		AnchorPane.setTopAnchor(mProgressSP, 0.0);
		AnchorPane.setBottomAnchor(mProgressSP, 0.0);
		AnchorPane.setLeftAnchor(mProgressSP, 0.0);
		AnchorPane.setRightAnchor(mProgressSP, 0.0);
		mProgressSP.getChildren().add(new ProgressIndicator());
		
		
		// Child order sets drawing order: the disc at the back, then the clipped picture and the
		// edit icon, with the progress overlay on top.
		this.getChildren().addAll(c, mContent, mEditIV, mProgressSP);
		
		this.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<InputEvent>()
		{
			@Override
			public void handle(InputEvent event)
			{
				// The event is consumed only when editable, so parents still receive hovers over a
				// read-only avatar.
				if(mIsEditable)
				{
					setFocus(true);
					event.consume();
				}
			}
		});
		
		this.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<InputEvent>()
		{
			@Override
			public void handle(InputEvent event)
			{
				if(mIsEditable)
				{
					setFocus(false);
					event.consume();
				}
			}
		});
		
		this.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<InputEvent>()
		{
			@Override
			public void handle(InputEvent event)
			{
				if(mIsEditable)
					chooseAvatarFromFile(null);
			}	
		});
		
		// Image properties notify only on an actual change, so setting the same Image again, such
		// as the default twice, leaves mSwitchState unchanged.
		mPictureIV.imageProperty().addListener(new ChangeListener<Image>()
		{
			@Override
		    public void changed(ObservableValue<? extends Image> observable, Image oldImage, Image newImage)
			{
				mSwitchState.set(!mSwitchState.get());
		    }
		});
		
		// The edit icon starts shrunk to nothing; hovering scales it to full size.
		mEditIV.setScaleX(0.0);
		mEditIV.setScaleY(0.0);
		
		// Starts read-only with no owner stage, which hides the edit icon and makes the hover and
		// click handlers do nothing.
		this.setEditable(null, false);
		this.setLanguage(Locale.ENGLISH);
	}
	
	public void setLanguage(Locale language)
	{
		mLanguage = language;
	}
	
	/**
	 * Null shows the bundled default picture. Otherwise the cached file <UUID>.avatar under the
	 * public path is loaded at once if it exists, or downloaded first.
	 */
	public void setPicture(Picture picture)
	{
		if(picture != null)
		{
			File root = new File(Distribution.PRODUCTNAME.getPublicPath());
			// Creates the public directory so the download has a target folder.
			if(!root.exists())
				root.mkdirs();
			File newPicture = new File(root, picture.getUUID() + AVATAR_FILEEXT);
			if(!newPicture.exists())
			{
				try
				{
					// The progress overlay stays up until the server callback runs, whatever its
					// result, or until the request fails to start.
					mProgressSP.setVisible(true);
					ServerService.getPictureFromCloud(picture.getUUID(), root, new GetPictureFromCloudTask.GetPictureFromCloudMessageListener()
					{					
						@Override
						public void onServerServiceEvent(ServerMessage servermessage)
						{
							
						}
						
						@Override
						public void onGetPictureFromCloudEvent(GetPictureFromCloudMessage message)
						{
							// UI updates are posted with Platform.runLater so they run on the
							// JavaFX thread.
							Platform.runLater(() ->
							{
								mProgressSP.setVisible(false);
								switch(message.getResult())
								{			
									case SUCCESS :
										// Each downloaded file is renamed to the cache name and
										// then loaded into the view, so the next setPicture for
										// this UUID finds it locally.
										for(File pictureFile : message.getDownloadedPictureLst())
										{
											try
											{
												// Cleared so a server picture is never reported as a
												// new user selection.
												mOriginalPicture = null;
												pictureFile.renameTo(newPicture);
												FileInputStream inputstream = new FileInputStream(newPicture.getAbsolutePath());
												mPictureIV.setImage(new Image(inputstream));
												inputstream.close();
											}
											catch (IOException e1)
											{ ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,  new HTException(HTException.Type.GENERAL, TAG, e1))); }
										}
										break;
									// Any other result only hides the progress overlay and keeps
									// the current image.
									default :
										break;
								}				
							});
						}		
					});
				}
				catch(Exception e)
				{
					// No callback will come, so the overlay goes here.
					mProgressSP.setVisible(false);
					ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,  new HTException(HTException.Type.GENERAL, TAG, e)));
				}
			}
			else
			{
				try
				{
					mOriginalPicture = null;
					FileInputStream inputstream = new FileInputStream(newPicture.getAbsolutePath());
					mPictureIV.setImage(new Image(inputstream));
					inputstream.close();
				}
				catch (IOException e)
				{ ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,  new HTException(HTException.Type.GENERAL, TAG, e))); }
			}
		}
		else
		{
			mOriginalPicture = null;
			mPictureIV.setImage(PICTURE_IMG);
		}
	}
	
	/**
	 * Stores the owner for later chooser dialogs; false also hides the edit icon and turns off
	 * hover and click behavior.
	 */
	public void setEditable(Stage ownerStage, boolean value)
	{
		mFileChooserStage = ownerStage;
		mIsEditable = value;
		this.mEditIV.setVisible(mIsEditable);
	}
	
	public boolean isNewPictureSelected()
	{
		return mOriginalPicture != null;
	}
	
	/**
	 * Returns null unless the user picked a picture, or when writing fails. It writes the shown
	 * 250 by 250 crop, not the picked file, to avatar_<hashCode>.<ext> in the public path. The
	 * extension is the text after the last dot, so photo.me.PNG gives PNG; repeated calls on one
	 * instance reuse the same name.
	 */
	public File getPicture()
	{
		if(mOriginalPicture != null)
		{
			try
			{				
				String fileExtension = mOriginalPicture.getName().substring(mOriginalPicture.getName().lastIndexOf(".") + 1, mOriginalPicture.getName().length());									
				File root = new File(Distribution.PRODUCTNAME.getPublicPath());
				if(!root.exists())
					root.mkdirs();
				File resizedPicture = new File(root, AVATAR_FILENAME + this.hashCode() + "." + fileExtension);
				// ImageIO uses the extension as the format name; formats other than PNG take no alpha
				// channel, so the crop is drawn onto an opaque image for them.
				BufferedImage picture = SwingFXUtils.fromFXImage(mPictureIV.getImage(), null);
				if(!fileExtension.equalsIgnoreCase("png"))
				{
					BufferedImage opaquePicture = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
					opaquePicture.createGraphics().drawImage(picture, 0, 0, null);
					picture = opaquePicture;
				}
				ImageIO.write(picture, fileExtension, resizedPicture);
				
				return resizedPicture;
			}
			catch (IOException e)
			{	
				ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,  new HTException(HTException.Type.GENERAL, TAG, e)));
				return null;
			}
		}
		else
			return null;
	}
	
	public SimpleBooleanProperty changeAvatarProperty()
	{
		return mSwitchState;
	}
	
	private void chooseAvatarFromFile(File initialDirectory)
	{
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg", "*.JPG", "*.jpeg", "*.JPEG");
		FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png", "*.PNG");
		FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp", "*.BMP");
		fileChooser.getExtensionFilters().addAll(extFilterPNG, extFilterJPG, extFilterBMP);
		fileChooser.setInitialDirectory(initialDirectory);
		// Blocks until the dialog closes; null means the user cancelled, and nothing changes.
		File file = fileChooser.showOpenDialog(mFileChooserStage);
		if(file != null)
		{
			try
			{
				// This first load is at full size, only to check the dimensions.
				FileInputStream originalImgStream = new FileInputStream(file.getAbsolutePath());
				Image originalImg = new Image(originalImgStream);
				originalImgStream.close();
				// A picture under 250 pixels on either side is refused with a message. Choosing
				// that message's center button reopens the chooser in the picked file's folder, or
				// in the default folder.
				if(originalImg.getWidth() < 250 || originalImg.getHeight() < 250)
				{
					MessageManager.addMessage(new Message(new MessageManager.OnMessageListener()
					{
						@Override
						public void onNewMessageRx(MessageManager.MessageRx messagerx)
						{
							if(messagerx.MessageButton.equals(MessageManager.MessageButton.CENTER))
							{
								if(file.getParentFile() != null && file.getParentFile().isDirectory())
									chooseAvatarFromFile(file.getParentFile());
								else
									chooseAvatarFromFile(null);
							}						
						}						
					}, 
					Message.MODE_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_READY_IMG, 
					Strings.getString(mLanguage, "MESSAGE_PICTURE_SMALL"), Strings.getString(mLanguage, "MESSAGE_BTN_OK"), Strings.getString(mLanguage, "MESSAGE_BTN_CANCEL")));
				}
				else
				{
					// Second read of the file, scaled so the shorter side becomes 250: a landscape
					// 1000 by 500 becomes 500 by 250, and a portrait or square picture gets width
					// 250.
					FileInputStream resizedImgStream = new FileInputStream(file.getAbsolutePath());
					Image img = null;
					/* Resize file if needed*/
					if(originalImg.getWidth() > originalImg.getHeight())
						img = new Image(resizedImgStream, 0, 250, true, true);
					else
						img = new Image(resizedImgStream, 250, 0, true, true);
									
					// Set before setImage so that listeners woken by the image change already see
					// isNewPictureSelected as true.
					mOriginalPicture = file;
					// Crops the centered 250 by 250 square: for 500 by 250 the window starts at x
					// = 250 - 125 = 125, y = 125 - 125 = 0; for 250 by 500 it starts at x = 0, y =
					// 125.
					mPictureIV.setImage(new WritableImage(img.getPixelReader(), (int)( img.getWidth() / 2.0) - 125, (int)(img.getHeight() / 2.0) - 125, 250, 250));
					resizedImgStream.close();
				}
			}
			catch(IOException e)
			{ ExceptionManager.add(new ExceptionManager(Locale.ENGLISH,  new HTException(HTException.Type.GENERAL, TAG, e))); }
		}
	}
	
	private void setFocus(boolean state)
	{
		if(state)
			ScaleTransition(true, mEditIV);
		else
			ScaleTransition(false, mEditIV);
	}
	
	private void ScaleTransition(boolean state, Node node)
	{
		// Animates from the node's current scale over 0.1 seconds, so a hover that ends mid-grow
		// shrinks back from where it stands.
		ScaleTransition scaleTransition = new ScaleTransition();
		scaleTransition.setDuration(Duration.seconds(0.1));
		scaleTransition.setNode(node);
		
		if(state)
		{
			scaleTransition.setToX(1);
			scaleTransition.setToY(1);
		}
		else
		{
			scaleTransition.setToX(0);
			scaleTransition.setToY(0);
		}
		
		scaleTransition.play();	
	}
}
