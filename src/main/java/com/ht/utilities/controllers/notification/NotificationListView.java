/*
 * Wraps the notification container in a pannable, vertically scrolling pane and lets the user
 * select a card by clicking it. Panning and clicking both use the primary button, so each card
 * records the scroll value when the pointer enters, leaves or presses it. A click then selects the
 * card only if the scroll value has barely moved since that moment.
 */
package com.ht.utilities.controllers.notification;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class NotificationListView extends StackPane {

    public void freeRessources() {
    }

    @Override
    protected void finalize() {
    }

    /**
     * The allowed drift of the scroll value, which runs from 0 to 1, between the press and the
     * click.
     */
    private static final double MOUSECLICK_POURCENT_THRESHOLD = 0.05;
    private NotificationListViewContainer<Notification> mNotificationLV;
    private double mBufferVValue;
    private ScrollPane mScrollPane;

    public NotificationListView() {
        // Rows are spaced 10 units apart.
        mNotificationLV = new NotificationListViewContainer<>(10);
        mBufferVValue = 0.0;
        mScrollPane = new ScrollPane();

        mScrollPane.setPannable(true);
        mScrollPane.setFitToWidth(true);
        // The content width follows the viewport and no horizontal bar is shown, so the cards
        // scroll only vertically.
        mScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        mScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        mScrollPane.setContent(mNotificationLV);

        AnchorPane.setTopAnchor(mScrollPane, 0.0);
        AnchorPane.setBottomAnchor(mScrollPane, 0.0);
        AnchorPane.setLeftAnchor(mScrollPane, 0.0);
        AnchorPane.setRightAnchor(mScrollPane, 0.0);

        getChildren().addAll(mScrollPane);

        getStyleClass().add("notification-list-view");
        // The container calls this factory again on every rebuild, so the handlers are reattached
        // with the current index each time the list changes.
        mNotificationLV.setRowFactory(new NotificationListViewContainer.RowFactory<Notification>() {
            @Override
            public Node createRow(final Notification item, final int index) {
                item.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {

                        // Example: a press at 0.40 and a click at 0.43 selects the card; a click
                        // at 0.50 counts as a pan and is ignored.
                        if (event.getButton() == MouseButton.PRIMARY && mBufferVValue + MOUSECLICK_POURCENT_THRESHOLD >= mScrollPane.getVvalue() && mBufferVValue - MOUSECLICK_POURCENT_THRESHOLD <= mScrollPane.getVvalue()) {
                            mNotificationLV.mSelectedIndex.set(index);
                        }
                    }
                });

                item.setOnMousePressed(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {

                        mBufferVValue = mScrollPane.getVvalue();
                    }
                });

                item.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {

                        mBufferVValue = mScrollPane.getVvalue();
                    }
                });

                item.setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {

                        mBufferVValue = mScrollPane.getVvalue();
                    }
                });

                item.setOnMouseReleased(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                    }
                });
                return item;
            }
        });
    }

    /**
     * Returns the container's live list; any change made to it rebuilds the rows.
     */
    public ObservableList<Notification> getItems() {
        return mNotificationLV.mItems;
    }
}
