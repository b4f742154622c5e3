/*
 * Lays out profile elements in a horizontal row and tracks one focused element and one selected
 * element. Focus and selection are each held twice, as an item property and as an index property.
 * Paired listeners keep each pair in step: setting either side recomputes the other and moves the
 * matching style class from one element's content to another's. Selecting an element also moves
 * focus to it. Any change to the item list rebuilds every child through the row factory, and each
 * row is wrapped in its own StackPane.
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class ProfileListViewContainer <ItemType> extends HBox {

	/**
	 * Holds the index in mItems of the focused element, or -1 when there is none. An out-of-range
	 * value is reset to -1 by the listener chain: with three items, setting 5 clears the item, and
	 * the item's listener then writes -1 back.
	 */
	protected IntegerProperty mFocussedIndex;
	protected ObjectProperty<ProfileListViewElement> mFocussedItem;
	protected IntegerProperty mSelectedIndex;
	protected ObjectProperty<ProfileListViewElement> mSelectedItem;
	protected ObservableList<ProfileListViewElement> mItems;
	/**
	 * The default factory shows the element itself as the row.
	 */
	protected RowFactory<ItemType> mRowFactory = new RowFactory<ItemType>() {

		@Override
		public Node createRow(ProfileListViewElement item, int index) {
			return item;
		}
		
	};
	
	public ProfileListViewContainer(){
		this(0.0);
	}
	
	@SuppressWarnings("unchecked")
	public ProfileListViewContainer(double cellspacing) {
		super(cellspacing);
		
		mFocussedItem = new SimpleObjectProperty<ProfileListViewElement>();
		mFocussedIndex = new SimpleIntegerProperty(-1);
		mSelectedItem = new SimpleObjectProperty<ProfileListViewElement>();
		mSelectedIndex = new SimpleIntegerProperty(-1);
		mItems = FXCollections.observableArrayList(new ArrayList<ProfileListViewElement>());
		
		// This listener re-enters itself. Setting the index here fires the index listener, which
		// sets this property to the same element again. JavaFX raises no change event for an equal
		// value, so the chain stops there. An element that is not in mItems maps to index -1,
		// which resets this property to null.
		mFocussedItem.addListener(new ChangeListener<ProfileListViewElement>() {
			@Override
			public void changed(ObservableValue<? extends ProfileListViewElement> source, ProfileListViewElement oldValue, ProfileListViewElement newValue) {
				if(newValue != null) {
					mFocussedIndex.set(mItems.indexOf(newValue));
					newValue.setFocus(true);
				} else {
					mFocussedIndex.set(-1);
				}
				if(oldValue != null){
					oldValue.setFocus(false);
				}
			}
		});
		mFocussedIndex.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldValue, Number newValue) {
				// The old index may no longer be valid after the list has changed, so it is
				// bounds-checked before its style class is removed.
				if(oldValue != null && oldValue.intValue() >= 0 && oldValue.intValue() < mItems.size()) {
					mItems.get(oldValue.intValue()).getContent().getStyleClass().remove("focussed-element");
				}
				if(newValue != null && newValue.intValue() >= 0 && newValue.intValue() < mItems.size()) {
					mFocussedItem.set(mItems.get(newValue.intValue()));
					mItems.get(newValue.intValue()).getContent().getStyleClass().add("focussed-element");
				} else {
					mFocussedItem.set(null);
				}
			}
		});
		mSelectedItem.addListener(new ChangeListener<ProfileListViewElement>() {
			@Override
			public void changed(ObservableValue<? extends ProfileListViewElement> source, ProfileListViewElement oldValue, ProfileListViewElement newValue) {
				// Selection moves focus along with it. Selecting the element at index 2 sets both
				// indices to 2, so its content gets both "selected-element" and
				// "focussed-element".
				if(newValue != null) {
					mSelectedIndex.set(mItems.indexOf(newValue));
					mFocussedIndex.set(mItems.indexOf(newValue));
				} else {
					mSelectedIndex.set(-1);
					mFocussedIndex.set(-1);
				}
			}
		});
		mSelectedIndex.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldValue, Number newValue) {
				if(oldValue != null && oldValue.intValue() >= 0 && oldValue.intValue() < mItems.size()) {
					mItems.get(oldValue.intValue()).getContent().getStyleClass().remove("selected-element");
				}
				if(newValue != null && newValue.intValue() >= 0 && newValue.intValue() < mItems.size()) {
					mSelectedItem.set(mItems.get(newValue.intValue()));
					mItems.get(newValue.intValue()).getContent().getStyleClass().add("selected-element");
				} else {
					mSelectedItem.set(null);
				}
			}
		});
		// Any add, remove, replace or reorder rebuilds every row from scratch.
		mItems.addListener(new ListChangeListener<ProfileListViewElement>(){
			@Override
			public void onChanged(Change<? extends ProfileListViewElement> c) {
				rebuildRows();
			}
		});
	}
	
	public void freeRessources(){
		
	}
	
	@Override
	protected void finalize() {
	}

	public interface RowFactory<ItemType>{
		public Node createRow(ProfileListViewElement item, int index);
	}
	
	/**
	 * Rows are rebuilt immediately, so the new factory also applies to the items already in the
	 * list.
	 */
	public void setRowFactory(RowFactory<ItemType> rowFactory){
		mRowFactory = rowFactory;
		rebuildRows();
	}
	
	private void rebuildRows() {
		final List<Node> rows = new ArrayList<>();
		final ProfileListViewElement focussed = mFocussedItem.get(), selected = mSelectedItem.get();
		for (int i = 0; i < mItems.size(); i++) {
			final ProfileListViewElement item = mItems.get(i);
			final Node row = createRow(item, i);
			// Style classes go on the element's content pane, not on the wrapping row. Even or odd
			// follows the position at rebuild time, with index 0 counted as even; the classes of
			// the last build are taken off first.
			item.getContent().getStyleClass().removeAll("element", "even-element", "odd-element", "focussed-element", "selected-element");
			item.getContent().getStyleClass().add("element");
			item.getContent().getStyleClass().add(i % 2 == 0 ? "even-element" : "odd-element");
			StackPane rowCell = new StackPane();			
			rowCell.getChildren().add(row);
			rows.add(rowCell);			
		}
		// setAll replaces all children in one step and drops the previous StackPane wrappers.
		getChildren().setAll(rows);
		// The indices follow the focussed and selected items to their new places, marking them
		// again.
		mSelectedIndex.set(-1);
		mFocussedIndex.set(-1);
		mSelectedIndex.set(mItems.indexOf(selected));
		mFocussedIndex.set(mItems.indexOf(focussed));
	}
	
	/**
	 * This is an overridable hook, and by default it delegates to the current row factory.
	 */
	protected Node createRow(ProfileListViewElement item, int index) {
		return mRowFactory.createRow(item, index);
	}
	
}
