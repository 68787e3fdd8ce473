/*
 * Plain value holder grouping an id with two strings set by the constructor.
 */
package ch.sydelin.tvplus.adapter;

public class ViewHolder {

	public String txt;
	public Long id;
	public String tim;
	
	public ViewHolder(Long newId, String tim, String txt) {
		this.tim = tim;
		this.txt = txt;
		this.id = newId;
	}
}
