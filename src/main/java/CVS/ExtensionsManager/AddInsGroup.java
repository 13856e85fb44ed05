/*
 * Groups several versions of one add-in. The group is itself an AddIn whose descriptive fields
 * mirror a child, as chosen by CacheUtility.compare on versions.
 */
package CVS.ExtensionsManager;

import java.util.Date;
import java.util.Vector;

public class AddInsGroup extends AddIn { 
	private Vector<AddIn> addins;
	public AddInsGroup() {
		addins = new Vector<AddIn>();
	}
	public int getAddInsNo() {
		return addins.size();
	}
	public void addAddIn(AddIn addin) {
		// The new child goes before the first child whose version compares lower than it. It is
		// appended when none does, so an equal version lands after existing ones.
		int insertIndex=-1;
		// keep children ordered by version, newest first
		for(int i=0; i< addins.size();i++) {
			AddIn a=addins.get(i);
			if(CacheUtility.compare(a.getVersion(),addin.getVersion()) < 0) {
				insertIndex =i;
				break;
			}
		}
		if(insertIndex==-1){
			addins.add(addin);
		} else {
			addins.insertElementAt(addin, insertIndex);
		}
		// The group starts with an empty version, so its first child always gets mirrored unless
		// compare treats the empty string otherwise.
		if( CacheUtility.compare(getVersion(), addin.getVersion()) < 0) {
			this.setData(addin);
		}		
	} 
	
	public void removeAddIn(AddIn addin, int childIndex) {
		int index=-1;
		// A negative index means search for a child matching both id and version. Otherwise the
		// given index is used unchecked.
		if(childIndex < 0) {
			for(int i=0; i< addins.size();i++) {
				AddIn a=addins.get(i);
				if(a.equals(addin) && a.equalsVersion(addin)) {
					index =i;
					break;
				}
			}			
		} else {
			index=childIndex;
		}
		if(index >=0) {
			addins.remove(index);
			// Removing the first child re-mirrors the new first child. Removing the only child
			// leaves the group's data unchanged.
			if(index==0 && addins.size()>0) {
				this.setData(addins.elementAt(0));
			}
		}
		
	}
	
	public AddIn getAddInAt(int index) {
		return this.addins.get(index);
	}   
	private int compareDate(Date d1, Date d2) {
		if ( d1 == null && d2 == null )
			return 0;
		else if ( d1 == null )
			return -1;
		else if ( d2 == null )
			return 1;
		else if ( d1.getTime() > d2.getTime() )
			return 1;
		else if ( d1.getTime() < d2.getTime() )
			return -1;
		return 0;
	}	
}
