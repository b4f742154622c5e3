/*
 * Lays out notifications as a vertical stack and rebuilds every row whenever the item list or the
 * row factory changes. Each row is the factory's node wrapped in a styled cell that carries an
 * even or odd class. Focus and selection are each held as an index property and an item property,
 * and listeners keep each pair in step. The index listeners also move the focussed-element and
 * selected-element style classes between cells. Selecting an item focuses it as well.
 */
package com.ht.utilities.controllers.notification;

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

public class NotificationListViewContainer<ItemType> extends VBox {

    public void freeRessources() {
    }

    @Override
    protected void finalize() {
    }

    public interface RowFactory<ItemType> {

        /**
         * The item parameter is typed Notification, whatever the type parameter is.
         */
        public Node createRow(Notification item, int index);
    }
    /**
     * An index of -1 means nothing is focussed or selected.
     */
    protected IntegerProperty mFocussedIndex;
    protected ObjectProperty<Notification> mFocussedItem;
    protected IntegerProperty mSelectedIndex;
    protected ObjectProperty<Notification> mSelectedItem;
    protected ObservableList<Notification> mItems;
    protected RowFactory<ItemType> mRowFactory;

    public NotificationListViewContainer() {
        this(0.0);
    }

    public NotificationListViewContainer(double cellSpacing) {
        super(cellSpacing);
        // The default factory shows each item as its own row.
        mRowFactory = new RowFactory<ItemType>() {
            @Override
            public Node createRow(Notification item, int index) {
                return item;
            }
        };
        mFocussedItem = new SimpleObjectProperty<>();
        mFocussedIndex = new SimpleIntegerProperty(-1);
        mSelectedItem = new SimpleObjectProperty<>();
        mSelectedIndex = new SimpleIntegerProperty(-1);

        mItems = FXCollections.observableArrayList(new ArrayList<Notification>());

        // Maps an item back to its position. indexOf returns the first match or -1, so an item
        // that is not in the list clears focus.
        mFocussedItem.addListener(new ChangeListener<Notification>() {
            @Override
            public void changed(ObservableValue<? extends Notification> source, Notification oldValue, Notification newValue) {
                if (newValue != null) {
                    mFocussedIndex.set(mItems.indexOf(newValue));
                } else {
                    mFocussedIndex.set(-1);
                }
            }
        });

        // The style classes go on the wrapping cells in getChildren, which line up one to one with
        // mItems after a rebuild.
        mFocussedIndex.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> source, Number oldValue, Number newValue) {
                Node node;
                // Out-of-range indices, such as -1 or one past a list that has shrunk, are skipped
                // instead of causing an error.
                if (oldValue != null && oldValue.intValue() >= 0 && oldValue.intValue() < getChildren().size()) {
                    node = getChildren().get(oldValue.intValue());
                    node.getStyleClass().remove("focussed-element");
                }
                if (newValue != null && newValue.intValue() >= 0 && newValue.intValue() < getChildren().size()) {
                    // Setting the item feeds back into the item listener, which sets the index to
                    // the same value. An unchanged value fires no change event, so the feedback
                    // stops there.
                    mFocussedItem.set(mItems.get(newValue.intValue()));
                    node = getChildren().get(newValue.intValue());
                    node.getStyleClass().add("focussed-element");
                } else {
                    mFocussedItem.set(null);
                }
            }
        });

        mSelectedItem.addListener(new ChangeListener<Notification>() {
            @Override
            public void changed(ObservableValue<? extends Notification> source, Notification oldValue, Notification newValue) {
                // Selecting by item also moves focus to the same position.
                if (newValue != null) {
                    mSelectedIndex.set(mItems.indexOf(newValue));
                    mFocussedIndex.set(mItems.indexOf(newValue));
                } else {
                    mSelectedIndex.set(-1);
                    mFocussedIndex.set(-1);
                }
            }
        });

        // Example: setting index 2 removes selected-element from the old cell and stores item 2 as
        // the selected item. Its listener sets selection back to 2, which fires no event, and
        // focus to 2. Then cell 2 is marked selected.
        mSelectedIndex.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> source, Number oldValue, Number newValue) {
                Node node;
                if (oldValue != null && oldValue.intValue() >= 0 && oldValue.intValue() < getChildren().size()) {
                    node = getChildren().get(oldValue.intValue());
                    node.getStyleClass().remove("selected-element");
                }
                if (newValue != null && newValue.intValue() >= 0 && newValue.intValue() < getChildren().size()) {
                    mSelectedItem.set(mItems.get(newValue.intValue()));
                    node = getChildren().get(newValue.intValue());
                    node.getStyleClass().add("selected-element");
                } else {
                    mSelectedItem.set(null);
                }
            }
        });

        // Any change, even a single insertion, rebuilds every row.
        mItems.addListener(new ListChangeListener<Notification>() {
            @Override
            public void onChanged(final Change<? extends Notification> change) {
                rebuildRows();
            }
        });

    }

    /**
     * The rows are rebuilt at once so the new factory applies to the items already present.
     */
    public void setRowFactory(RowFactory<ItemType> rowFactory) {
        mRowFactory = rowFactory;
        rebuildRows();
    }
    

    private void rebuildRows() {
        // The rows are built in a separate list and swapped in with one setAll, so the children
        // change in a single step.
        final List<Node> rows = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            Notification item = mItems.get(i);
            Node row = createRow(item, i);
            final StackPane rowCell = new StackPane();
            rowCell.getStyleClass().add("element");
            // Row 0 is even, row 1 odd, and so on; after an insertion at the top, every row's
            // parity flips.
            rowCell.getStyleClass().add(i % 2 == 0 ? "even-element" : "odd-element");
            rowCell.getChildren().add(row);
            rows.add(rowCell);
        }
        // The new cells carry no focus or selection class, so the indices are set again from the
        // focussed and selected items, which marks their cells.
        Notification focussed = mFocussedItem.get(), selected = mSelectedItem.get();
        getChildren().setAll(rows);
        mSelectedIndex.set(-1);
        mFocussedIndex.set(-1);
        mSelectedIndex.set(mItems.indexOf(selected));
        mFocussedIndex.set(mItems.indexOf(focussed));
    }

    protected Node createRow(Notification item, int index) {
        return mRowFactory.createRow(item, index);
    }
}
