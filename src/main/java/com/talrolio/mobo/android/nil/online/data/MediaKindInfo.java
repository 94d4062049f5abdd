/*
 * Gson fills this from one entry of the kinds list; DataSource puts the id into the kind's list
 * path.
 */
package com.talrolio.mobo.android.nil.online.data;

/**
 * One kind (category) of the online service's movies, as its kinds list gives it:
 * {"id":"1","name":"Action"}. The id names the kind's movie list.
 */
public class MediaKindInfo {
	public String id;
	public String name;
}
