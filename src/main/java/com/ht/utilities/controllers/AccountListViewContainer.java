/*
 * Keeps an observable list of account elements as a vertical stack of rows and tracks one focused
 * and one selected element. Any change to the list rebuilds every row: each element goes through
 * the row factory, gets position-based style classes and is wrapped in its own StackPane. Focus
 * and selection each have an item property and an index property, linked by listeners so that
 * setting either one updates the other. The index listeners move the focussed-element and
 * selected-element style classes, and -1 means nothing is focused or selected. Setting the
 * selected item also moves focus to it.
 */
package com.ht.utilities.controllers;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AccountListViewContainer<ItemType> extends VBox {

	/**
	 * Index into mItems, or -1 for no focus; kept in step with mFocussedItem.
	 */
	protected IntegerProperty mFocussedIndex;
	protected ObjectProperty<AccountListViewElement> mFocussedItem;
	protected IntegerProperty mSelectedIndex;
	protected ObjectProperty<AccountListViewElement> mSelectedItem;
	protected ObservableList<AccountListViewElement> mItems;

	public AccountListViewContainer()
	{
		this(0);
	}
	public AccountListViewContainer(double cellSpacing)
	{
		super(cellSpacing);
		mFocussedItem = new SimpleObjectProperty<AccountListViewElement>();
		mFocussedIndex = new SimpleIntegerProperty(-1);
		mSelectedItem = new SimpleObjectProperty<AccountListViewElement>();
		mSelectedIndex = new SimpleIntegerProperty(-1);
		mItems = FXCollections.observableArrayList(new ArrayList<AccountListViewElement>());
		// Item and index listeners call each other, but the chain stops because setting a property
		// to its current value fires no change. An item not found in mItems maps to index -1
		// through indexOf.
		mFocussedItem.addListener(new ChangeListener<AccountListViewElement>()
		{
			@Override
			public void changed(ObservableValue<? extends AccountListViewElement> source, AccountListViewElement oldValue,
					AccountListViewElement newValue)
			{
				if (newValue != null)
				{
					mFocussedIndex.set(mItems.indexOf(newValue));
					newValue.setFocus(true);
				}
				else
					mFocussedIndex.set(-1);
				if (oldValue != null)
				{
					oldValue.setFocus(false);
				}
			}
		});
		mFocussedIndex.addListener(new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldValue, Number newValue)
			{
				// The style class is removed from the old index only if that index still falls
				// inside the current list.
				if (oldValue != null &&
						oldValue.intValue() >= 0 &&
						oldValue.intValue() < mItems.size())
				{
					mItems.get(oldValue.intValue()).getContent().getStyleClass().remove("focussed-element");
				}
				if (newValue != null &&
						newValue.intValue() >= 0 &&
						newValue.intValue() < mItems.size())
				{
					mFocussedItem.set(mItems.get(newValue.intValue()));
					mItems.get(newValue.intValue()).getContent().getStyleClass().add("focussed-element");
				}
				else
					mFocussedItem.set(null);
			}
		});
		// Selecting an item also moves focus to it, and clearing the selection clears the focus
		// too.
		mSelectedItem.addListener(new ChangeListener<AccountListViewElement>()
		{
			@Override
			public void changed(ObservableValue<? extends AccountListViewElement> source, AccountListViewElement oldValue,
					AccountListViewElement newValue)
			{
				if (newValue != null)
				{
					mSelectedIndex.set(mItems.indexOf(newValue));
					mFocussedIndex.set(mItems.indexOf(newValue));
				}
				else
				{
					mSelectedIndex.set(-1);
					mFocussedIndex.set(-1);
				}
			}
		});
		// Same pattern as the focus index: the class moves from the old row to the new one, and an
		// out-of-range index sets the selected item to null.
		mSelectedIndex.addListener(new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldValue, Number newValue)
			{
				if (oldValue != null &&
						oldValue.intValue() >= 0 &&
						oldValue.intValue() < mItems.size())
				{
					mItems.get(oldValue.intValue()).getContent().getStyleClass().remove("selected-element");
				}
				if (newValue != null &&
						newValue.intValue() >= 0 &&
						newValue.intValue() < mItems.size())
				{
					mSelectedItem.set(mItems.get(newValue.intValue()));
					mItems.get(newValue.intValue()).getContent().getStyleClass().add("selected-element");
				}
				else
					mSelectedItem.set(null);
			}
		});
		// Every kind of change, including a setAll, triggers a full rebuild of all rows.
		mItems.addListener(new ListChangeListener<AccountListViewElement>()
		{
			@Override
			public void onChanged(
					javafx.collections.ListChangeListener.Change<? extends AccountListViewElement> change)
			{
				rebuildRows();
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

	public interface RowFactory<ItemType> {
		public Node createRow(final AccountListViewElement listItem, final int rowNum);
	}

	/**
	 * The default factory returns the element itself as the row.
	 */
	protected RowFactory<ItemType> mRowFactory = new RowFactory<ItemType>()
	{
		@Override
		public Node createRow(final AccountListViewElement listItem, final int rowNum)
		{
			return listItem;
		}
	};

	/**
	 * Rows are rebuilt at once, so elements already in the list go through the new factory.
	 */
	public void setRowFactory(RowFactory<ItemType> rowFactory) {
		mRowFactory = rowFactory;
		rebuildRows();
	}


	private void rebuildRows()
	{
		final List<Node> rows = new ArrayList<>();
		final AccountListViewElement focussed = mFocussedItem.get(), selected = mSelectedItem.get();
		for (int i=0; i < mItems.size(); i++)
		{
			final AccountListViewElement item = mItems.get(i);
			final Node row = createRow(item, i);
			// Position-based classes: row 0 gets even-element, row 1 gets odd-element, and so on;
			// the classes of the last build are taken off first.
			item.getContent().getStyleClass().removeAll("element", "even-element", "odd-element", "focussed-element", "selected-element");
			item.getContent().getStyleClass().add("element");
			item.getContent().getStyleClass().add(i%2==0?"even-element":"odd-element");
			// Each row gets a new StackPane wrapper on every rebuild.
			final StackPane rowCell = new StackPane();
			rowCell.getChildren().add(row);
			rows.add(rowCell);
		}
		getChildren().setAll(rows);
		// The indices follow the focused and selected items to their new places, marking them again.
		mSelectedIndex.set(-1);
		mFocussedIndex.set(-1);
		mSelectedIndex.set(mItems.indexOf(selected));
		mFocussedIndex.set(mItems.indexOf(focussed));
	}

	/**
	 * Overridable hook that passes the item and its row number to the current factory.
	 */
	protected Node createRow(final AccountListViewElement item, final int rowNum)
	{
		return mRowFactory.createRow(item, rowNum);
	}
}
