/*
 * Shows profiles as a horizontal, pannable strip of ProfileListViewElement rows inside a
 * ScrollPane with hidden scroll bars, placed between two spacer panes that take the extra width.
 * setProfileLst rebuilds the rows with cycling colors. The row factory wires each row's mouse
 * handlers, which record the scroll position to tell a click from a pan and keep the container's
 * focussed item current. Arrow keys move the focussed index and scroll it into view, and Enter or
 * a click selects a row. Selection and remove requests reach the registered listener later on the
 * JavaFX application thread, under the lock the listener setter takes.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.apiv2.param.profiles.Profile;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

public class ProfileListView extends HBox {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	//////////////////////////////////////////////////////////////////////////////////////////////
	private final static double MOUSECLICK_POURCENT_THRESHOLD = 0.05;
	/**
	 * Left padding in pixels inside the strip, ahead of the first row.
	 */
	private final static double MARGIN_LEFT_VALUE = 60;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS VARIABLES
	//////////////////////////////////////////////////////////////////////////////////////////////
	private ProfileListViewContainer<ProfileListViewElement> mProfileLV = new ProfileListViewContainer<ProfileListViewElement>(10.0);
	/**
	 * Scroll position saved on press, enter and exit of a row, then compared with the position at
	 * click time to reject clicks that end a pan.
	 */
	private double mBufferHValue;
	private ScrollPane mScrollPane;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CALLBACK INTERFACES
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static interface OnProfileListViewListener {
		public void onProfileSelected(ProfileListViewElement profileListViewElement);

		public void onRemoveProfileClick(ProfileListViewElement profileListViewElement);
	};
	private OnProfileListViewListener mOnProfileListViewListener;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHOD
	//////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void setOnProfileListViewListener(OnProfileListViewListener l) {
		// Shares the lock with the deferred callbacks below, so swapping the listener and
		// delivering a callback do not overlap; a null listener makes later callbacks do nothing.
		mOnProfileListViewListener = l;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHOD
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void onProfileSelected(final ProfileListViewElement item) {
		// Runs the listener on the JavaFX application thread and reads it when the task runs, not
		// when it is queued.
		Platform.runLater(() -> {
			synchronized (ProfileListView.this) {
				if (mOnProfileListViewListener != null) {
					mOnProfileListViewListener.onProfileSelected(item);
				}
			}
		});
	}

	private void onRemoveProfileClick(final ProfileListViewElement item) {
		Platform.runLater(() -> {
			synchronized (ProfileListView.this) {
				if (mOnProfileListViewListener != null) {
					mOnProfileListViewListener.onRemoveProfileClick(item);
				}
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHOD
	//////////////////////////////////////////////////////////////////////////////////////////////
	public ProfileListView() {
		// ADAPT PROFILE LIST PANE
		mProfileLV.setPadding(new Insets(0.0, 0.0, 0.0, MARGIN_LEFT_VALUE));

		// CREATE NEW SCROLLPANE TO ENABLE H & V SCROLL OUT OF THE BOX
		mScrollPane = new ScrollPane();
		// Dragging pans the content, and both scroll bars stay hidden.
		mScrollPane.setPannable(true);
		mScrollPane.setFitToHeight(true);
		mScrollPane.setFitToWidth(true);
		mScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		mScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		mScrollPane.setContent(mProfileLV);

		AnchorPane leftAP = new AnchorPane();
		AnchorPane rightAP = new AnchorPane();

		// Both spacers grow and the scroll pane does not, so extra width goes to the spacers on
		// either side of the strip.
		HBox.setHgrow(leftAP, Priority.ALWAYS);
		HBox.setHgrow(mScrollPane, Priority.NEVER);
		HBox.setHgrow(rightAP, Priority.ALWAYS);

		// The scroll pane is not added here; setProfileLst inserts it at index 1, between the two
		// spacers, once a non-null list arrives.
		getChildren().addAll(leftAP, rightAP);

		getStyleClass().add("profile-list-view");

		// CREATE A FACTORY TO ENHANCE PROFILE LIST VIEW
		mProfileLV.setRowFactory(new ProfileListViewContainer.RowFactory<ProfileListViewElement>() {
			@Override
			public Node createRow(ProfileListViewElement item, int index) {

				// CREATE PURE MOUSE CLICKED EVENT TO AVOID UNPRECISE CLICK
				item.getContent().setOnMouseClicked(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						if (event.getButton() == MouseButton.PRIMARY) {
							// hvalue runs from 0 to 1, so the threshold is 5 percent of the scroll
							// range. Pressed at 0.40, a primary click at 0.43 selects the row,
							// while one at 0.50 counts as the end of a pan and is ignored. Other
							// buttons report the row without this check and without setting the
							// selected index.
							if ((mBufferHValue + MOUSECLICK_POURCENT_THRESHOLD >= mScrollPane.getHvalue() && (mBufferHValue - MOUSECLICK_POURCENT_THRESHOLD <= mScrollPane.getHvalue()))) {
								mProfileLV.mSelectedIndex.set(index);
								onProfileSelected(item);
							}
						} else {
							onProfileSelected(item);
						}
					}
				});
				item.getContent().setOnMousePressed(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						mBufferHValue = mScrollPane.getHvalue();
					}
				});

				item.getContent().setOnMouseEntered(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						mBufferHValue = mScrollPane.getHvalue();
					}
				});

				item.getContent().setOnMouseExited(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						mBufferHValue = mScrollPane.getHvalue();
					}
				});

				item.getContent().setOnMouseReleased(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
					}
				});

				// Added with addEventHandler, so these run alongside the setOnMouseEntered and
				// setOnMouseExited handlers above rather than replacing them; the focussed item
				// they keep is the one scrollTo measures.
				item.getContent().addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<InputEvent>() {
					@Override
					public void handle(InputEvent event) {
						mProfileLV.mFocussedItem.set(item);
					}
				});

				item.getContent().addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<InputEvent>() {
					@Override
					public void handle(InputEvent event) {
						mProfileLV.mFocussedItem.set(null);
					}
				});

				// Forwards the row's remove request to this list's listener, with the row
				// attached.
				item.setOnProfileActionListener(new ProfileListViewElement.OnProfileActionListener() {
					@Override
					public void onRemoveProfileClick() {
						ProfileListView.this.onRemoveProfileClick(item);
					}
				});

				return item;
			}
		});

		// HANDLE SCROLLER EVENT
		mScrollPane.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				int index;
				switch (ke.getCode()) {
				case RIGHT:
					// Right moves focus one row on and stops at the last row: with 3 rows and
					// focus at 2, the new index 3 fails the check and nothing changes.
					index = mProfileLV.mFocussedIndex.intValue();
					index += 1;
					if (index < mProfileLV.mItems.size()) {
						mProfileLV.mFocussedIndex.set(index);
						scrollTo(mProfileLV.mFocussedIndex.get());
					}
					break;
				case LEFT:
					index = mProfileLV.mFocussedIndex.intValue();
					index -= 1;
					// Left stops at the first row.
					if (index >= 0) {
						mProfileLV.mFocussedIndex.set(index);
						scrollTo(mProfileLV.mFocussedIndex.get());
					}
					break;
				case ENTER:
					// Enter selects whichever row is focussed; setProfileLst sets that to 0
					// whenever rows exist.
					index = mProfileLV.mFocussedIndex.intValue();
					if (index < 0)
						break;	// no row is focussed
					mProfileLV.mSelectedIndex.set(index);
					onProfileSelected(mProfileLV.mItems.get(index));
					break;
				default:
					break;
				}
			}
		});
	}

	public void freeRessources() {
		// DO NOTHING
	}

	@Override
	protected void finalize() {
		// DO NOTHING
	}

	public void setEdited(boolean value) {
		// Defers to the JavaFX application thread, then applies the flag to every current row.
		Platform.runLater(() -> {
			for (ProfileListViewElement profileListViewElement : mProfileLV.mItems) {
				profileListViewElement.setEdited(value);
			}
		});
	}

	public void setProfileLst(final List<Profile> profileLst) {
		Platform.runLater(() -> {
			ArrayList<ProfileListViewElement> profileElementLst = new ArrayList<ProfileListViewElement>();

			// ADAPT COLOR
			if (profileLst != null) {
				// A non-null list, even an empty one, shows the scroll pane. Index 1 keeps it
				// between the spacers, and the contains check stops it being added twice.
				if (getChildren().contains(mScrollPane) == false) {
					getChildren().add(1, mScrollPane);
				}
				for (int i = 0; i < profileLst.size(); ++i) {
					switch (i % 3) {
					case 0:
						// Colors cycle by position, so five profiles get blue, red, green, blue,
						// red.
						profileElementLst.add(new ProfileListViewElement(profileLst.get(i), Color.BLUE));
						break;
					case 1:
						profileElementLst.add(new ProfileListViewElement(profileLst.get(i), Color.RED));
						break;
					case 2:
						profileElementLst.add(new ProfileListViewElement(profileLst.get(i), Color.GREEN));
						break;
					default:
						break;
					}
				}
			} else {
				// A null list hides the scroll pane and leaves the strip with no rows.
				getChildren().remove(mScrollPane);
			}

			// The selection is cleared before the rows are replaced, and focus returns to the
			// first row only when at least one row exists.
			mProfileLV.mSelectedIndex.set(-1);
			mProfileLV.mItems.setAll(profileElementLst);

			if (mProfileLV.mItems.size() > 0) {
				mProfileLV.mFocussedIndex.set(0);
				mScrollPane.requestFocus();
			}

			// Reset scroll on top left
			mScrollPane.setVvalue(0);
			// Both scroll offsets return to the start for the new content.
			mScrollPane.setHvalue(0);
		});
	}

	private void scrollTo(int index) {
		if (index < mProfileLV.mItems.size()) {
			// Targets the row's center, (index + 1) row widths minus half a row, less half the
			// viewport, using the focussed item's width for every row. Example: rows 200 wide,
			// index 2 and a 400 viewport give 600 - 100 - 200 = 300.
			double offset = (index + 1) * mProfileLV.mFocussedItem.getValue().getWidth() - mProfileLV.mFocussedItem.getValue().getWidth() / 2 - mScrollPane.getWidth() / 2;
			// Dividing by the scrollable extent, content width minus viewport width, turns pixels
			// into an hvalue: with content 1000 wide, 300 / 600 = 0.5.
			double hValue = offset / (((Pane) mScrollPane.getContent()).getWidth() - mScrollPane.getWidth());
			// Content that fits the viewport leaves nothing to scroll.
			if (Double.isFinite(hValue))
				mScrollPane.setHvalue(hValue);
		}
	}
}
