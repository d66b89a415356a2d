/*
 * Stores named URLs, each with an id and a Type category. getByTypeQuery builds an unexecuted
 * query for one category, and deleteAll empties the table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.HashMap;
import java.util.Map;

@Table(name = "WebApps")
public class WebApp extends Model{

    public enum Type{
        MAIN_MENU(0),
        MAIN_TAB(1),
        ORDER_MENU(2),
        ORDER_TAB(3),
        DRIVER_TAB(4);

        private int id;
        Type(int id){
            this.id = id;
        }

        /**
         * Returns null for an id with no constant; for example, get(7) finds nothing, since the
         * map holds only ids 0 to 4.
         */
        public static Type get(int id) {
            return lookup.get(id);
        }

        /**
         * Filled by the static block below, after all constants exist, and keyed by each
         * constant's id.
         */
        private static final Map<Integer, Type> lookup = new HashMap<>();
        static {
            for (Type s : Type.values()) {
                lookup.put(s.id, s);
            }
        }
    }

    public WebApp(){}

    public WebApp(int webAppId, String name, String url, Type type){
        this.webAppId = webAppId;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    @Column(name = "WebAppId")
    public int webAppId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Url")
    public String url;

    @Column(name = "Type")
    public Type type;

    /**
     * Returns the From builder without running it, so the caller picks execute, executeSingle or
     * further clauses.
     */
    public static From getByTypeQuery(Type type){
        return new Select()
                .from(WebApp.class)
                .where("Type = ?", type);
    }

    public static void deleteAll(){
        new Delete().from(WebApp.class).execute();
    }
}
