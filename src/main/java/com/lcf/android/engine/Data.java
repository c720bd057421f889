/*
 * Holds one video's id and source in two public fields, with no behaviour.
 */
package com.lcf.android.engine;

public class Data {
	public String video_id;
	public String video_src;
}
