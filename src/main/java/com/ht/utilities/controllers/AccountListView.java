/*
 * Shows a vertically centred, scrollable list of accounts and reports the account the user picks.
 * Two growing spacers surround a scroll pane that holds an AccountListViewContainer; the scroll
 * pane is present only while a non-null list is set. This view writes the container's focus and
 * selection properties directly, and the container's listeners keep styling and item/index pairs
 * in step. A primary click selects a row only if the scroll position barely moved since the last
 * press, enter or exit, which tells a click from a drag-pan. Up and Down move focus and scroll,
 * Enter selects, and every selection reaches the listener through Platform.runLater.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.apiv2.param.accounts.Account;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

@SuppressWarnings("unused")
public class AccountListView extends VBox
{
	public static interface OnAccountListViewListener
	{
		public void onAccountSelected(AccountListViewElement accountListViewElement);
	}
	/**
	 * Tolerance on the scroll pane's vertical value, which runs from 0 to 1 by default. Example: a
	 * press at 0.30 and a click at 0.33 differ by 0.03, so the row is selected; a click at 0.40
	 * differs by 0.10 and is ignored as a pan.
	 */
	private static final double MOUSECLICK_POURCENT_THRESHOLD = 0.05;
	/**
	 * Rows are spaced 10 pixels apart.
	 */
	private AccountListViewContainer<AccountListViewElement> mAccountLV = new AccountListViewContainer<>(10);
	private ScrollPane mScrollPane = new ScrollPane();
	/**
	 * Vertical scroll value recorded on press, enter and exit, and compared against the current
	 * value when a click arrives.
	 */
	private double mBufferVValue;
	private OnAccountListViewListener mOnAccountListViewListener;


	public AccountListView()
	{
		super();
		// #
		// # Create the scrollpane for accounts scrolling
		mScrollPane.setPannable(true);
		mScrollPane.setFitToHeight(true);
		mScrollPane.setFitToWidth(true);
		mScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		mScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		mScrollPane.setContent(mAccountLV);
		final AnchorPane topAP = new AnchorPane();
		final AnchorPane bottomAP = new AnchorPane();
		VBox.setVgrow(topAP, Priority.ALWAYS);
		// Only the spacers grow, so the spacers take the extra height and the list stays between
		// them.
		VBox.setVgrow(mScrollPane, Priority.NEVER);
		VBox.setVgrow(bottomAP, Priority.ALWAYS);
		// The scroll pane is not added here; setAccountLst inserts it at index 1, between the two
		// spacers.
		getChildren().addAll(topAP, bottomAP);
		getStyleClass().add("account-list-view");
		// The factory runs on every container rebuild and attaches these mouse handlers to each
		// element, which captures its row number.
		mAccountLV.setRowFactory( new AccountListViewContainer.RowFactory<AccountListViewElement>()
		{
			@Override
			public Node createRow(final AccountListViewElement accountListViewElement, int rowNum)
			{
				accountListViewElement.setOnMouseClicked(new EventHandler<MouseEvent>()
				{
					@Override
					public void handle(MouseEvent event)
					{
						// Buttons other than primary report the account at once, with no drag
						// check and without changing the selected index.
						if (event.getButton() == MouseButton.PRIMARY)
						{
							if (mBufferVValue + MOUSECLICK_POURCENT_THRESHOLD >= mScrollPane.getVvalue() && mBufferVValue - MOUSECLICK_POURCENT_THRESHOLD <= mScrollPane.getVvalue())
							{
								// Setting the index lets the container's listener update the
								// selected item and move the selected-element style class.
								mAccountLV.mSelectedIndex.set(rowNum);
								onAccountSelected(accountListViewElement);
							}
						}
						else
							onAccountSelected(accountListViewElement);
					}
				});
				accountListViewElement.setOnMousePressed(new EventHandler<MouseEvent>()
				{
					@Override
					public void handle(MouseEvent event)
					{
						// Taking a fresh baseline on press means a click following a pan that
						// scrolled more than the tolerance is not treated as a selection.
						mBufferVValue = mScrollPane.getVvalue();
					}
				});
				accountListViewElement.setOnMouseEntered(new EventHandler<MouseEvent>()
				{
					@Override
					public void handle(MouseEvent event)
					{
						mBufferVValue = mScrollPane.getVvalue();
					}
				});
				accountListViewElement.setOnMouseExited(new EventHandler<MouseEvent>()
				{
					@Override
					public void handle(MouseEvent event)
					{
						mBufferVValue = mScrollPane.getVvalue();
					}
				});
				accountListViewElement.setOnMouseReleased(new EventHandler<MouseEvent>()
				{
					@Override
					public void handle(MouseEvent event)
					{
					}
				});
				accountListViewElement.getContent().addEventHandler(MouseEvent.MOUSE_ENTERED,new EventHandler<InputEvent>()
				{
					@Override
					public void handle(InputEvent event)
					{
						// Hovering makes this element the focused item; the container turns that
						// into a focused index, and leaving the element sets it back to -1.
						mAccountLV.mFocussedItem.set(accountListViewElement);
					}
				});
				accountListViewElement.getContent().addEventHandler(MouseEvent.MOUSE_EXITED,new EventHandler<InputEvent>()
				{
					@Override
					public void handle(InputEvent event)
					{
						mAccountLV.mFocussedItem.set(null);
					}
				});
				return accountListViewElement;
			}
		});

		// Key events reach this handler only while the scroll pane has focus, which setAccountLst
		// requests whenever the list has rows.
		mScrollPane.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			public void handle(KeyEvent ke)
			{
				int index;
				switch (ke.getCode())
				{
					case UP:
						// Up from row 0 gives -1, and from no focus (-1) gives -2; both fail the
						// check, so focus stays put.
						index = mAccountLV.mFocussedIndex.intValue()-1;
						if (index >= 0)
						{
							mAccountLV.mFocussedIndex.set(index);
							// scrollTo reads the focused item, which the container's index
							// listener has already updated from the new index.
							scrollTo(mAccountLV.mFocussedIndex.get());
						}
						break;
					case DOWN:
						index = mAccountLV.mFocussedIndex.intValue()+1;
						if (index < mAccountLV.mItems.size())
						{
							mAccountLV.mFocussedIndex.set(index);
							scrollTo(mAccountLV.mFocussedIndex.get());
						}
						break;
					case ENTER:
						// Enter selects whichever row is currently focused.
						index = mAccountLV.mFocussedIndex.intValue();
						if (index < 0)
							break;	// no row is focused
						mAccountLV.mSelectedIndex.set(index);
						onAccountSelected(mAccountLV.mItems.get(index));
						break;
					default:
						break;
				}
			}
		});
	}
	public void freeRessources()
	{
	}
	@Override
	protected void finalize()
	{
	}

	// ##############################
	// # CALLBACK FUNCTIONS #
	// ##############################
	public void setOnAccountListViewListener(OnAccountListViewListener onAccountListViewListener)
	{
		mOnAccountListViewListener = onAccountListViewListener;
	}
	private void onAccountSelected(AccountListViewElement accountListViewElement)
	{
		// The listener is called later on the JavaFX thread, not inside the mouse or key handler
		// that caused the selection.
		Platform.runLater(
				() ->
				{
					if (mOnAccountListViewListener != null)
						mOnAccountListViewListener.onAccountSelected(accountListViewElement);
				}
				);
	}

	/**
	 * The whole update runs on the JavaFX thread. A null list removes the scroll pane and clears
	 * the rows, while an empty list keeps the scroll pane with no rows.
	 */
	public void setAccountLst(List<Account> accountLst)
	{
		Platform.runLater(
				() ->
				{
					final ArrayList<AccountListViewElement> accountElementLst = new ArrayList<AccountListViewElement>();
					if (accountLst != null)
					{
						if (!getChildren().contains(mScrollPane))
						{
							getChildren().add(1, mScrollPane);
						}
						for (int i = 0; i < accountLst.size(); i++)
						{
							// Colours cycle by position: index 0 is blue, 1 red, 2 green, 3 blue
							// again; the default branch is never reached because i is never
							// negative.
							switch (i%3)
							{
								case 0:
									accountElementLst.add(new AccountListViewElement(accountLst.get(i), Color.BLUE));
									break;
								case 1:
									accountElementLst.add(new AccountListViewElement(accountLst.get(i), Color.RED));
									break;
								case 2:
									accountElementLst.add(new AccountListViewElement(accountLst.get(i), Color.GREEN));
									break;
								default:
									break;
							}
						}
					}
					else
					{
						getChildren().remove(mScrollPane);
					}
					// Selection is cleared before the items are replaced, so the listener removes
					// the selected-element class from the old row while its index still points
					// into the old list.
					mAccountLV.mSelectedIndex.set(-1);
					mAccountLV.mItems.setAll(accountElementLst);
					if (mAccountLV.mItems.size() > 0)
					{
						// When there are rows, focus moves to the first one and keyboard focus
						// goes to the scroll pane, so the arrow keys work at once.
						mAccountLV.mFocussedIndex.set(0);
						mScrollPane.requestFocus();
					}
					// Every new list starts scrolled to the top-left.
					mScrollPane.setVvalue(0);
					mScrollPane.setHvalue(0);
				}
				);
	}
	private void scrollTo(int index) {
		if (index < mAccountLV.mItems.size()) {
			// Treats every row as having the focused item's height h and aims to centre row index
			// in the viewport. The offset is the row centre minus half the viewport, divided by
			// the scrollable height. Example: index 4, h 40, viewport 200 and content 400 give
			// (5*40 - 20 - 100) / (400 - 200) = 80 / 200 = 0.4.
			final double offset = (index + 1)
					* mAccountLV.mFocussedItem.getValue().getHeight()
					- mAccountLV.mFocussedItem.getValue().getHeight() / 2
					- mScrollPane.getHeight() / 2;
			final double vValue = offset
					/ (((Pane) mScrollPane.getContent()).getHeight() - mScrollPane.getHeight());
			// Content that fits the viewport leaves nothing to scroll.
			if (Double.isFinite(vValue))
				mScrollPane.setVvalue(vValue);
		}
	}
}
