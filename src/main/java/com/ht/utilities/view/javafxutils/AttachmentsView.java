/*
 * Provides a drop zone that collects files dragged onto it and shows each as an icon, a name and a
 * remove button in a flow layout. The flow pane's child list is the only record of attached files:
 * drops add to it, remove buttons and resetFields take from it, and getFiles reads it back. A
 * listener on that list shows a centered placeholder with a prompt text while the list is empty
 * and hides it otherwise.
 */
package com.ht.utilities.view.javafxutils;

import com.ht.utilities.models.strings.Strings;

import java.io.File;
import java.util.Locale;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AttachmentsView extends AnchorPane 
{
	private final Image SEARCHFILE_IMG = new Image(getClass().getResource("/com/ht/utilities/ressources/images/zoom_30.png").toExternalForm(), 0, 30, true, false);
	/**
	 * FILE_IMG and REMOVEFILE_IMG are shared by every FileElement and load at 30 and 15 pixels
	 * high, with width kept in proportion.
	 */
	private final Image FILE_IMG = new Image(getClass().getResource("/com/ht/utilities/ressources/images/odeo-6_30.png").toExternalForm(), 0, 30, true, false);
	private final Image REMOVEFILE_IMG = new Image(getClass().getResource("/com/ht/utilities/ressources/images/close_30.png").toExternalForm(), 0, 15, true, false);	
	/**
	 * Must hold only FileElement children, because getFiles casts each child.
	 */
	private FlowPane mFilesFP = new FlowPane();
	private Label mNoFileLb;
			
	public AttachmentsView()
	{
	
		AnchorPane.setTopAnchor(mFilesFP, 0.0);
		AnchorPane.setBottomAnchor(mFilesFP, 0.0);
		AnchorPane.setLeftAnchor(mFilesFP, 0.0);
		AnchorPane.setRightAnchor(mFilesFP, 0.0);
				
		StackPane noFilesSP = new StackPane();
		noFilesSP.setAlignment(Pos.CENTER);
		AnchorPane.setTopAnchor(noFilesSP, 0.0);
		AnchorPane.setBottomAnchor(noFilesSP, 0.0);
		AnchorPane.setLeftAnchor(noFilesSP, 0.0);
		AnchorPane.setRightAnchor(noFilesSP, 0.0);
		
		VBox noFilesVB = new VBox();
		noFilesVB.setSpacing(10);
		noFilesVB.setAlignment(Pos.CENTER);
		ImageView noFilesIV = new ImageView(SEARCHFILE_IMG);
		mNoFileLb = new Label();
		noFilesVB.getChildren().addAll(noFilesIV, mNoFileLb);
		noFilesSP.getChildren().add(noFilesVB);
		
		
		// These anchors only take effect when this view sits inside an AnchorPane parent.
		AnchorPane.setTopAnchor(this, 0.0);
		AnchorPane.setBottomAnchor(this, 0.0);
		AnchorPane.setLeftAnchor(this, 0.0);
		AnchorPane.setRightAnchor(this, 0.0);
		this.setPadding(new Insets(10, 10, 10, 10));
		this.setStyle("-fx-background-color:#CBDCE1;-fx-border-color: white;-fx-background-insets: 5;-fx-border-width: 3;-fx-border-style: dotted;");
		// The placeholder is added after the flow pane so it is drawn on top; it starts visible,
		// matching the empty pane.
		this.getChildren().addAll(mFilesFP, noFilesSP);	
		
		mFilesFP.getChildren().addListener((ListChangeListener.Change<? extends Node> c)->
		{
			if(mFilesFP.getChildren().size() == 0)
				noFilesSP.setVisible(true);
			else
				noFilesSP.setVisible(false);
		});
		
		// Accepts any drag, with or without files; only the drop handler checks for files.
		this.setOnDragOver(event->
		{
			event.acceptTransferModes(TransferMode.COPY_OR_MOVE);		
		});
	
		this.setOnDragDropped(event->
		{
			Dragboard db = event.getDragboard();
			// Only the first file of a multi-file drop is added, and nothing stops the same file
			// being added twice.
			if(event.getDragboard().hasFiles())				
				mFilesFP.getChildren().add(new FileElement(db.getFiles().get(0)));
		});
		
		// Runs last because it writes into mNoFileLb, which is created above.
		setLanguage(Locale.ENGLISH);
	}
	
	public void setLanguage(Locale language)
	{
		mNoFileLb.setText(Strings.getString(language, "ATTACHMENTSVIEW_DRAG"));		
	}
	
	public File[] getFiles()
	{
		// Array order follows display order, which is the order the files were dropped.
		File[] files = new File[mFilesFP.getChildren().size()];
		for(int i = 0; i < mFilesFP.getChildren().size(); i++)
			files[i] = ((FileElement)mFilesFP.getChildren().get(i)).getFile();
		return files;
	}
	
	public void resetFields()
	{
		// Walking backwards keeps each index valid as the list shrinks; each removal fires the
		// list listener, and the last one shows the placeholder.
		for(int i = mFilesFP.getChildren().size()-1; i >= 0; i--)
			mFilesFP.getChildren().remove(i);	
	}
	
	/**
	 * One attached file, shown as a file icon, its name and a remove button stacked vertically.
	 */
	private class FileElement extends VBox
	{
		File mFile;
		
		public FileElement(File file)
		{
			mFile = file;
			this.setAlignment(Pos.CENTER);
			this.setPadding(new Insets(5, 5, 5, 5));
			this.setSpacing(5);
			Button fileBtn = new Button("", new ImageView(REMOVEFILE_IMG));
			fileBtn.getStyleClass().add("button-transparent");	
			this.getChildren().addAll(new ImageView(FILE_IMG),new Label(mFile.getName()), fileBtn);
			fileBtn.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<InputEvent>()
			{
				@Override
				public void handle(InputEvent event)
				{
					// Takes this entry out of the enclosing flow pane, so getFiles no longer
					// returns it and the placeholder may reappear.
					mFilesFP.getChildren().remove(FileElement.this);
				}	
			});
		}
		
		public File getFile()
		{
			return mFile;
		}
	}	
}
