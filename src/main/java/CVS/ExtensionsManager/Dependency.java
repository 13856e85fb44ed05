package CVS.ExtensionsManager;

import java.util.Objects;

/**
 * An add-in that another add-in needs. equals and hashCode use the id, version and identifier, so
 * a fresh Dependency finds the add-in that ExtensionsAPI keyed under the same three values; owner
 * and error message are only carried along.
 */
public class Dependency {

	private String id;
	private String version;
	private String identifier;
	private String owner;
	private String errorMessage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Null when the dependency is not provided by the add-in server and the user installs it.
	 */
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, version, identifier);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Dependency))
			return false;
		Dependency d = (Dependency) o;
		return Objects.equals(id, d.id) && Objects.equals(version, d.version)
				&& Objects.equals(identifier, d.identifier);
	}

	@Override
	public String toString() {
		return id + " " + version;
	}
}
