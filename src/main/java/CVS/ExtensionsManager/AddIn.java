/*
 * Describes one installable extension: identity, version, description, target OS, package type,
 * version bounds, runtime phase, an optional dependency and its files. Most setters replace null
 * with a default, so those getters stay non-null. Equality and hashing use the id alone,
 * equalsVersion also compares the version, and natural ordering sorts by id. setData copies
 * another add-in's descriptive fields; AddInsGroup uses it to mirror a member.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Platform.OS;

import java.util.Vector;

public class AddIn implements Comparable<AddIn> {
	
	private String id;
	private String name;
	private String version;
	private String description;
	private Vector<AddInFile> files = new Vector<AddInFile>();
	private String date;
	private OS os;
	private String minver;
	private String maxver;
	private TYPE type;
	private String location;
	private String sharedInstall;
	private RUNTIME runtime;
	private Dependency depends;
	private String identifier;
	
	/**
	 * Defaults: empty text fields, version bounds "1.0.0", startup runtime, Windows, INNO type,
	 * and a shared install.
	 */
	public AddIn() {
		this.id="";
		this.name="";
		this.version="";
		this.description="";
		this.date="";
		this.minver="1.0.0";
		this.maxver="1.0.0";
		this.runtime=RUNTIME.STARTUP;
		this.depends=null;
		this.sharedInstall="true";
		this.location=null;
		this.os=OS.WINDOWS;
		this.type=TYPE.INNO;
	}
	
	/**
	 * Copies every field except the identifier. The dependency is only overwritten when the source
	 * has one, so an existing dependency survives a copy from an add-in without one.
	 */
	public void setData(AddIn addin) {
		setDate(addin.getDate());
		setDescription(addin.getDescription());
		setName(addin.getName());
		setOS(addin.getOS());
		setType(addin.getType());
		setVersion(addin.getVersion());
		setLocation(addin.getLocation());
		// Copies the resolved boolean rather than the raw string, so a null setting on the source
		// becomes "true" or "false" by its type.
		setSharedInstall(String.valueOf(addin.isSharedInstall()));
		setId(addin.getId());
		setMinVer(addin.getMinVer());
		setMaxVer(addin.getMaxVer());
		setRuntime(addin.getRuntime());
		Dependency d= addin.getDependency();
		if(d!=null) {
			setDependency(d);
		}
		
		// Vector.clone is shallow: this add-in gets its own list, but the AddInFile objects are
		// shared with the source.
		this.files =(Vector<AddInFile>) addin.files.clone();
	}
	
	public OS getOS() {
		return this.os;
	}

	public void setOS(OS _os) {
		if (_os == null) _os = OS.WINDOWS;
		this.os=_os;
	}

	public int getFileNo() {
		return files.size();
	}
	
	public AddInFile getFileAt(int index) {
		return files.get(index);
	}
	
	public void addFile(AddInFile file) {
		files.add(file);
	}
	
	public void removeFile(AddInFile file) {
		files.remove(file);
	}
	
	public void removeAllFiles() {
		files.clear();
	}	

	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		if (id==null) id="";
		this.id=id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		if (name==null) name="";
		this.name=name;
	}
	
	public String getVersion() {
		return this.version;
	}
		
	public void setVersion(String version) {
		if (version==null) version="";
		this.version=version;		
	}
	
	public String getDescription() {
		return this.description;
	}
		
	public void setDescription(String description) {
		if (description==null) description="";
		this.description=description;	
	}
	
	public String getDate() {
		return this.date;
	}
		
	/**
	 * Unlike the other text setters, stores null as given.
	 */
	public void setDate(String date) {
		this.date=date;
	}
	
	public TYPE getType() {
		return this.type;
	}
	
	public void setType(TYPE type) {
		if (type==null) type=TYPE.INNO;
		this.type=type;
	}
	
	public String getLocation() {
		return this.location;
	}
	
	public void setLocation(String location) {
		this.location=location;
	}	
	
	/**
	 * With no explicit setting, ZIP packages are not shared and every other type is. Otherwise
	 * Boolean.parseBoolean applies: "TRUE" gives true, and "yes" or null-free junk gives false.
	 */
	public boolean isSharedInstall() {
		if(this.sharedInstall==null) {
			if(this.getType()==TYPE.ZIP)
				return false;
			else
				return true;
		}
		return Boolean.parseBoolean(this.sharedInstall);
	}
	
	public void setSharedInstall(String sharedInstall) {
		this.sharedInstall=sharedInstall;
	}
	
	public String getMinVer() {
		return this.minver;
	}	
	
	public void setMinVer(String minver) {
		if (minver==null) minver="1.0.0";
		this.minver=minver;
	}
	
	public String getMaxVer() {
		return this.maxver;
	}	
	
	public void setMaxVer(String maxver) {
		if (maxver==null) maxver="1.0.0";
		this.maxver=maxver;
	}
	
	public RUNTIME getRuntime() {
		return this.runtime;
	}	
	
	public void setRuntime(RUNTIME runtime) {
		if (runtime==null) runtime=RUNTIME.STARTUP;
		this.runtime=runtime;
	}
	public boolean isRuntimeAtStartup() {
		return runtime==RUNTIME.STARTUP;
	}
	public boolean isRuntimeAtLogin() {
		return runtime==RUNTIME.LOGIN;
	}
	public boolean isRuntimeNormal() {
		return runtime==RUNTIME.NORMAL;
	}
	
	public void setDependency(Dependency dep) {
		this.depends= dep;
	}
	public Dependency getDependency() {
		return this.depends;
	}

	public void setIdentifier(String identifier) {
		this.identifier= identifier;
	}
	public String getIdentifier() {
		return this.identifier;
	}
	@Override
	public String toString() {
		return 	name+" "+version;
	}
	
	/**
	 * Hashes the id only, matching equals, so add-ins with the same id land in the same hash
	 * bucket whatever their version.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Two add-ins with the same id but different versions are equal here; use equalsVersion to
		// tell them apart.
		if (o==null || !(o instanceof AddIn))
			return false;
		return this.id.equals(((AddIn)o).id);
	}	
	public boolean equalsVersion(Object o) {
		if (o==null || !(o instanceof AddIn))
			return false;
		AddIn addin=(AddIn)o;
		// Returns false when the other add-in's id or version is null.
		if(addin.id==null || addin.version==null) return false;
		return addin.id.equals(id) && addin.version.equals(version);
	}	
	
	/**
	 * A null argument sorts before this add-in. Ids compare lexicographically, so "abc" against
	 * "abd" is negative; null ids sort first.
	 */
	@Override
	public int compareTo(AddIn addin) {
		if (addin==null) return 1;
		String id1 = this.getId();
		String id2 = addin.getId();
		if (id1 != null && id2 != null) {			
			return id1.compareTo(id2);
		}
		else if (id1 == null && id2 == null) {
			return 0;
		}
		else if (id1 == null && id2 != null) {
			return -1;	
		}
		else if (id1 != null && id2 == null) {
			return 1;
		}	
		return 0;
	}
}
