/*
 * Analytics event stored in table events, where only id, time and info are columns; type, args and
 * netState live only in memory. They reach the database through the info string, because info uses
 * useGetSet and ORMLite reads it through getInfo. The constructor stamps the time and network
 * mode, and getInfo serialises them into comma-separated key:value pairs unless info is already
 * set, as it is after a row is loaded.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(tableName = "events")
public class Event implements Serializable {
	
	private static final long serialVersionUID = -1227939717518142102L;
	
    /**
     * Character class matching a pipe, comma or colon; these are stripped from the network mode so
     * it cannot break the comma and colon layout of info.
     */
    public final static String REGULAR = "[\\|,:]";
    
    @DatabaseField(generatedId = true)
    public long id;
    
    @DatabaseField
    public long time;

    public String type;
    
    @DatabaseField(useGetSet = true)
    public String info;
    
    public List<String> args = new ArrayList<String>();
    
    public String netState;

    public Event() {

    }

    public Event(String type, String... args) {
        this.type = type;
        this.time = System.currentTimeMillis();
        this.netState = NetworkUtil.getNetMode();
        // Arrays.asList returns a fixed-size list backed by the varargs array, so adding to or
        // removing from args throws.
        this.args = Arrays.asList(args);
    }
    
    /**
     * Example: type "play", time 1000, netState "wifi" and args ["a:1", "b:null"] give
     * "t:play,ts:1000,n:wifi,a:1", because any arg containing ":null" is skipped; netState must be
     * non-null when info is empty.
     */
    public String getInfo() {
    	if (!StringUtil.isNull(info)) {
    		return info;
    	}
    	
        StringBuilder sb = new StringBuilder();
        sb.append("t:").append(type).append(",").append("ts:").append(time);
        sb.append(",").append("n:").append(netState.replaceAll(REGULAR, ""));

        if (args != null) {
            for (String arg : args) {
                if (arg.contains(":null")) {
                    continue;
                }
                sb.append(",").append(arg);
            }
        }
        return sb.toString();
    }

	public void setInfo(String info) {
		this.info = info;
	}
    
    
}
