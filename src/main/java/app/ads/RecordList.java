/*
 * Copy-on-write list of RecordItem that other threads can iterate while it changes, with a text
 * summary and a clear-all helper.
 */
package app.ads;

import java.util.concurrent.CopyOnWriteArrayList;

public class RecordList extends CopyOnWriteArrayList<RecordItem> {

	public String describeItems(){
		StringBuilder sb = new StringBuilder();
		if(isEmpty()){
			// An empty list gives "Empty!"; otherwise each item's description is followed by a
			// space, the last one included.
			sb.append("Empty!");
		}else{
			for(RecordItem i:RecordList.this){
				sb.append(i.describe()+" ");
			}
		}
		return sb.toString();
	}

	public void clearAll(){
		removeAll(this);
	}
}
