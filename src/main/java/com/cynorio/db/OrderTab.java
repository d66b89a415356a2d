/*
 * Stores order tabs keyed by the server TabId, built from OrderTabData. It looks tabs up by TabId
 * or through the order type that points to them. A save with a TabId already stored replaces that
 * row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.OrderTabData;

@Table(name = "OrderTabs")
public class OrderTab extends Model {
    @Column(name = "TabId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int tabId;

    @Column(name = "Name")
    public String name;

    public OrderTab(OrderTabData data) {
        this.tabId = data.id;
        this.name = data.name;
    }

    public OrderTab() {
    }

    public static void deleteAll() {
        new Delete().from(OrderTab.class).execute();
    }

    public static From selectAll() {
        return new Select().from(OrderTab.class);
    }

    public static OrderTab getTab(int tabId) {
        return new Select().from(OrderTab.class).where("TabId = ?", tabId).executeSingle();
    }

    /**
     * This matches the type's server TypeId and returns the tab its OrderTab column refers to. It
     * returns null when the type is unknown or has no tab.
     */
    public static OrderTab getByOrderType(int orderTypeId) {
        return new Select()
                .from(OrderTab.class)
                .innerJoin(OrderType.class).on("OrderTabs.Id = OrderTypes.OrderTab")
                .where("OrderTypes.TypeId = ?", orderTypeId).executeSingle();
    }
}
