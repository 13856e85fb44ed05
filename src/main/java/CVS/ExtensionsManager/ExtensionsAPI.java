/*
 * Keeps one shared registry of extension add-ins: what the server offers, what is installed, and
 * what is queued to be installed or uninstalled later. loadSettings drives a refresh in two steps.
 * First loadServerSettings fetches the server list, or its cached copy, and indexes the compatible
 * entries. Then loadLocalSettings rebuilds the installed and pending collections from two local
 * addins.xml files, the Windows registry and the installed calc scan, and the last two look
 * entries up in that server index. The mark methods move one add-in between collections, write
 * both XML files through save() and notify listeners. Each collection is kept twice, as a Vector
 * for ordered listing and a Hashtable keyed by id for lookup, and the mark methods change both
 * together.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Platform.OS;
import CVS.ExtensionsManager.Platform.Platform;
import CVS.ExtensionsManager.Windows.RegistryUtilities;
import CVS.ExtensionsManager.XML.CVSStreamXMLNodeReader;
import CVS.ExtensionsManager.XML.CVSXMLFile;
import CVS.ExtensionsManager.XML.CVSXMLNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances come only from get(), since the constructor is private, so all callers share one
 * object and its collections.
 */
public class ExtensionsAPI {

    public static final int CONNECTION_TIMEOUT = 1000; // in milliseconds -
    // i.e. needs to
    // connect in this
    // time frame.

    public static final int READ_TIMEOUT = 20000; // in milliseconds -
    // the timeout for reading
    // from the InputStream to
    // cache the addins.xml

    public static final int RETRY_SERVER_COUNT = 2;

    /**
     * Name under which the last good server list is cached in the settings directory; getAddinNode
     * reads it back when the server does not answer.
     */
    public static final String CACHED_SERVER_ADDINS_FILE_NAME = "addins_server.xml";
    /**
     * Used both for the list fetched from env.getServerAddress() and for the local state files
     * that save() writes to the settings directory and to Platform.getQstInstallPath().
     */
    public static final String ADDINS_FILE_NAME = "addins.xml";

    /**
     * Element names shared by xmlToAddIn, loadAddinsFromXmlFile and generateAddinsXml; reading and
     * writing must use the same names for a saved file to load again.
     */
    public static final String ADDIN_NODE_NAME = "addin";
    public static final String INSTALLED_NODES_NAME = "installed";
    public static final String PENDING_INSTALL_NODES_NAME = "pending_install";
    public static final String PENDING_UNINSTALL_NODES_NAME = "pending_uninstall";

    /**
     * Supplies paths, the server address, the auto-update flag and the allowed id list; several
     * loading and saving methods dereference it without a null check, so setEnvironment must run
     * first.
     */
    private ExtensionsManager.IEnvironment env;

    public void setEnvironment(ExtensionsManager.IEnvironment env) {
        this.env = env;
    }

    public String getSettingsDirPath() {
        return env.getSettingsDirPath();
    }

    public String getCacheDirPath() {
        // CacheUtility reads this when it loads, which its own main does before any environment is set
        return env != null ? env.getCacheDirPath() : "addins";
    }

    /**
     * Class to compare two AddIn instances
     *
     */
    private static class AddInComparator implements Comparator<AddIn> {

        /**
         * Orders nulls before any add-in and otherwise defers to AddIn.compareTo, so
         * getAddInVector can sort lists that contain null.
         */
        @Override
        public int compare(AddIn a1, AddIn a2) {
            if (a1 == null && a2 == null)
                return 0;
            if (a1 == null && a2 != null)
                return -1;
            if (a1 != null && a2 == null)
                return 1;

            return a1.compareTo(a2);
        }
    }

    /**
     * Callbacks run on the thread that changes the state: addInUpdated after a mark call has
     * saved, onSettingsLoaded when a local or full load finishes.
     */
    public interface IListener {

        void addInUpdated(AddIn addin);

        void onSettingsLoaded();
    }

    /**
     * Holds no state, so one shared instance serves every sort.
     */
    private static AddInComparator _comparator = new AddInComparator();

    /**
     * Lock held around changes to _installedAddIns and the swap of _availableAddIns, and while
     * getAddInVector copies them; the pending collections and the id maps are changed without it.
     */
    private final Object _mutex = new Object();
    /**
     * Holds the AddInsGroup values of _availableAddInsById and is replaced as a whole at the end
     * of loadServerSettings.
     */
    private Vector<AddIn> _availableAddIns;
    /**
     * One AddInsGroup per id listed by env.getAvailableExtensionsList(), holding every compatible
     * server version of that id.
     */
    private Hashtable<String, AddInsGroup> _availableAddInsById;
    /**
     * Filled in loadServerSettings with every add-in that passes the OS and version checks,
     * whether or not its id is allowed, keyed by id, version and identifier.
     */
    private Hashtable<Dependency, AddIn> _allAddIns; // get the AddIn instance
    // based on Dependency
    // -
    // Dependency
    // implements
    // equals() and
    // hashCode()

    private Vector<AddIn> _installedAddIns;
    /**
     * At most one installed add-in per id; markAsInstalled replaces an older version so that the
     * map and the vector stay in step.
     */
    private Hashtable<String, AddIn> _installedAddInsById;

    /**
     * Add-ins queued for installation; the map holds one per id, and a new mark replaces any
     * queued version of the same id.
     */
    private Vector<AddIn> _pendingToInstallAddIns;
    private Hashtable<String, AddIn> _pendingToInstallAddInsById;

    /**
     * Add-ins queued for uninstallation, mirrored by id in the map below.
     */
    private Vector<AddIn> _pendingToUninstallAddIns;
    private Hashtable<String, AddIn> _pendingToUninstallAddInsById;

    /**
     * A Vector, so add and remove synchronize on the list itself, the same monitor
     * notifyLoadingComplete holds while it iterates.
     */
    private Vector<IListener> _listeners;

    /**
     * volatile so that the double-checked lock in get() never hands out a partly built instance.
     */
    private volatile static ExtensionsAPI _instance;

    /**
     * Set by getAddinNode: true after a server fetch or a cache fallback, false if neither worked;
     * readers use it to choose between the in-memory lists and the registry.
     */
    private boolean _serverConnected = false;
    /**
     * True only when the server list came from the cached file.
     */
    private boolean _offlineMode = false;

    /**
     * Creates every collection empty. Loaders later clear and refill them in place, except
     * _availableAddIns, which loadServerSettings replaces.
     */
    private ExtensionsAPI() {
        // initialize collections
        this._availableAddIns = new Vector<AddIn>();
        this._installedAddIns = new Vector<AddIn>();
        this._pendingToInstallAddIns = new Vector<AddIn>();
        this._pendingToUninstallAddIns = new Vector<AddIn>();

        this._allAddIns = new Hashtable<Dependency, AddIn>();
        this._availableAddInsById = new Hashtable<String, AddInsGroup>();
        this._installedAddInsById = new Hashtable<String, AddIn>();
        this._pendingToInstallAddInsById = new Hashtable<String, AddIn>();
        this._pendingToUninstallAddInsById = new Hashtable<String, AddIn>();

        this._listeners = new Vector<IListener>();
    }

    /**
     * Lazy singleton. The unlocked first check keeps the common path free of locking, and the
     * second check under the class lock stops two threads from each building an instance.
     */
    public static ExtensionsAPI get() {
        if (_instance == null) {
            synchronized (ExtensionsAPI.class) {
                if (_instance == null)
                    _instance = new ExtensionsAPI();
            }
        }

        return _instance;
    }

    /**
     * Null is ignored; adding the same listener twice makes it receive every event twice.
     */
    public void addListener(IListener l) {
        if (l == null)
            return;

        this._listeners.add(l);

    }

    /**
     * Removes one occurrence, matched by equals.
     */
    public void removeListener(IListener l) {
        if (l == null)
            return;

        this._listeners.remove(l);
    }

    /**
     * Holds the Vector's own monitor during the loop, so a listener being added or removed at the
     * same time waits until all listeners have been called.
     */
    private void notifyLoadingComplete() {
        if (_listeners != null) {
            synchronized (_listeners) {
                for (IListener l : _listeners) {
                    l.onSettingsLoaded();
                }
            }
        }
    }

    /**
     * Iterates by index without holding the list lock; a listener registered twice is called
     * twice.
     */
    private void notifyAddInUpdated(AddIn addin) {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).addInUpdated(addin);
        }
    }

    /**
     * Cancels any queued install and any queued uninstall for the add-in's id, whatever version
     * they hold. It then saves and notifies even if nothing was queued. updateObsoleteAddIn relies
     * on it clearing both queues.
     */
    public void unmarkAsPending(AddIn addin) {

        if (addin == null)
            return;

        // The id maps decide whether anything is queued; the vector removal then matches the
        // passed add-in by equals.
        if (_pendingToInstallAddInsById.containsKey(addin.getId())) {
            AddIn removed = _pendingToInstallAddInsById.remove(addin.getId());
            _pendingToInstallAddIns.remove(addin);

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + removed.toString() + " unmarked as pending to install.");
        }

        if (_pendingToUninstallAddInsById.containsKey(addin.getId())) {
            AddIn removed = _pendingToUninstallAddInsById.remove(addin.getId());
            _pendingToUninstallAddIns.remove(addin);

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + removed.toString() + " unmarked as pending to uninstall.");
        }

        save();
        this.notifyAddInUpdated(addin);
    }

    /**
     * Records a finished installation. It drops the queued install for the id, replaces any
     * installed entry for the same id, appends this add-in, saves and notifies. Example: with 1.0
     * installed, marking 2.0 leaves only 2.0 in both installed collections.
     */
    public void markAsInstalled(AddIn addin) {

        if (addin == null)
            return;

        AddIn pendingAddIn = _pendingToInstallAddInsById.get(addin.getId());

        // remove addin from _pendingToInstallAddInsById
        if (pendingAddIn != null) {
            _pendingToInstallAddInsById.remove(addin.getId());
            _pendingToInstallAddIns.remove(addin);

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + addin.toString() + " unmarked as pending to install.");
        }

        // if addin already installed in a different version
        AddIn oldAddIn = _installedAddInsById.get(addin.getId());
        // The old entry is found by id, so any installed version is replaced, not only an equal
        // one.
        if (oldAddIn != null) {
            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + oldAddIn.toString() + " unmarked as installed.");

            _installedAddInsById.remove(addin.getId());

            synchronized (_mutex) {
                _installedAddIns.remove(oldAddIn);
            }
        }

        LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                "Addin " + addin.toString() + " marked as installed.");

        // add to the installed list
        _installedAddInsById.put(addin.getId(), addin);
        synchronized (_mutex) {
            _installedAddIns.add(addin);
        }

        save();

        this.notifyAddInUpdated(addin);
    }

    /**
     * Records a finished uninstallation. It clears the queued uninstall and the installed entry
     * for the id; a queued install for the id is left as it is.
     */
    public void markAsUninstalled(AddIn addin) {
        if (addin == null)
            return;

        AddIn pendingAddIn = _pendingToUninstallAddInsById.get(addin.getId());

        // remove addin from _pendingToUninsallAddInsById
        if (pendingAddIn != null) {
            // Removal uses the stored entry rather than the argument, so the vector match does not
            // depend on the caller's object.
            _pendingToUninstallAddInsById.remove(pendingAddIn.getId());
            _pendingToUninstallAddIns.remove(pendingAddIn);

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + pendingAddIn.toString() + " unmarked as pending to uninstall.");
        }

        AddIn oldAddIn = _installedAddInsById.get(addin.getId());

        if (oldAddIn != null) {
            _installedAddInsById.remove(addin.getId());

            synchronized (_mutex) {
                _installedAddIns.remove(oldAddIn);

                LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                        "Addin " + oldAddIn.toString() + " unmarked as installed.");
            }
        }

        save();
        this.notifyAddInUpdated(addin);
    }

    /**
     * Queues an install, or cancels a matching queued uninstall instead. Any queued install for
     * the id is dropped first. If an uninstall of the same version is queued, only that uninstall
     * is cancelled. Otherwise the add-in is queued unless that exact version is installed.
     * Example: with 1.1 installed, marking 1.2 queues 1.2; marking 1.1 while 1.1 waits to be
     * uninstalled cancels the uninstall and queues nothing.
     */
    public void markAsPendingToInstall(AddIn addin) {
        if (addin == null)
            return;

        // remove old version and mark new version as pending to install
        AddIn oldAddIn = _pendingToInstallAddInsById.get(addin.getId());
        if (oldAddIn != null) {
            _pendingToInstallAddInsById.remove(addin.getId());
            _pendingToInstallAddIns.remove(oldAddIn);

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + oldAddIn.toString() + " unmarked as pending to install.");
        }

        // remove addin from the pending to uninstall addins list, if exists
        oldAddIn = _pendingToUninstallAddInsById.get(addin.getId());
        // equalsVersion limits the cancel to the same version; a queued uninstall of another
        // version is kept, and the new one is still queued.
        if (oldAddIn != null && oldAddIn.equalsVersion(addin)) {
            _pendingToUninstallAddIns.remove(addin);
            _pendingToUninstallAddInsById.remove(addin.getId());

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + oldAddIn.toString() + " unmarked as pending to uninstall.");
        }
        // else (addin not marked as pending to uninstall) check to see if the
        // older version is installed
        else {
            oldAddIn = _installedAddInsById.get(addin.getId());
            // Queue unless this exact version is installed; no installed entry and a different
            // installed version both lead to queuing.
            if (!(oldAddIn != null && oldAddIn.equalsVersion(addin))) {
                // use the AddIn returned by the XML ...
                // no reason to assume all atributes are correct
                _pendingToInstallAddInsById.put(addin.getId(), addin);
                _pendingToInstallAddIns.add(addin);

                LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                        "Addin " + addin.toString() + " marked as pending to install.");
            }
        }

        save();

        this.notifyAddInUpdated(addin);
    }

    /**
     * Queues an uninstall, or cancels a matching queued install instead. A queued uninstall of the
     * same version is dropped first, which also stops the re-add below from putting it in the
     * vector twice. If the same version is queued for install, that install and any queued
     * uninstall of the id are cancelled. Otherwise the installed entry of this version is queued,
     * or the add-in itself if it is not installed and no longer supported.
     */
    public void markAsPendingToUninstall(AddIn addin) {
        if (addin == null)
            return;

        AddIn oldAddIn = _pendingToUninstallAddInsById.get(addin.getId());
        if (oldAddIn != null && oldAddIn.equalsVersion(addin)) {
            _pendingToUninstallAddInsById.remove(oldAddIn.getId());
            _pendingToUninstallAddIns.remove(oldAddIn);

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + oldAddIn.toString() + " unmarked as pending to uninstall.");
        }

        // From here, matching on version decides between cancelling an install and queuing an
        // uninstall.
        oldAddIn = _pendingToInstallAddInsById.get(addin.getId());
        if (oldAddIn != null && oldAddIn.equalsVersion(addin)) {
            _pendingToInstallAddIns.remove(oldAddIn);
            _pendingToInstallAddInsById.remove(oldAddIn.getId());

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + oldAddIn.toString() + " unmarked as pending to install.");

            // remove also from the pending to uninstall, if exists
            if (_pendingToUninstallAddInsById.containsKey(oldAddIn.getId())) {
                oldAddIn = _pendingToUninstallAddInsById.remove(oldAddIn.getId());
                _pendingToUninstallAddIns.remove(oldAddIn);

                LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                        "Addin " + oldAddIn.toString() + " unmarked as pending to uninstall.");
            }
        } else {
            oldAddIn = _installedAddInsById.get(addin.getId());

            // (_installedAddInsById will be cleared during load settings)
            if (oldAddIn == null) {
                // an addin that is not known as installed is marked for
                // uninstall only if it is no longer supported
                if (!isAddinStillSupported(addin)) {
                    // The add-in is not installed and is past its max version, so the argument
                    // itself becomes the entry to queue, and the equalsVersion check below passes.
                    oldAddIn = addin;
                }
            }

            // An installed entry of a different version is not queued; the argument must match
            // what is installed.
            if (oldAddIn != null && oldAddIn.equalsVersion(addin)) {
                // use the AddIn returned by the XML ... no reason to assume all atributes are correct
                _pendingToUninstallAddInsById.put(oldAddIn.getId(), oldAddIn);
                _pendingToUninstallAddIns.add(oldAddIn);

                LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                        "Addin " + oldAddIn.toString() + " marked as pending to uninstall.");
            }
        }

        save();

        this.notifyAddInUpdated(addin);
    }

    /**
     * Returns a sorted copy, nulls first, that callers can change freely. It falls back to the
     * installed list when no server entries are loaded, for example with no server and no cached
     * file.
     */
    public Vector<AddIn> getAddInVector() {
        Vector<AddIn> clone = new Vector<AddIn>();

        synchronized (_mutex) {
            if (_availableAddIns != null && _availableAddIns.size() > 0)
                clone.addAll(_availableAddIns);
            else if (_installedAddIns != null && _installedAddIns.size() > 0)
                clone.addAll(_installedAddIns);
        }

        Collections.sort(clone, _comparator);

        return clone;
    }

    /**
     * Returns the AddInsGroup for the id, which holds every compatible server version; null for
     * unknown ids and for ids not in the environment's list.
     */
    public AddIn getAddInById(String id) {
        if (id == null)
            return null;

        if (_availableAddInsById == null)
            return null;

        return _availableAddInsById.get(id);
    }

    /**
     * Resolves an add-in's declared dependency against the server index; null when it has none or
     * the server list lacks that exact entry.
     */
    public AddIn getDependencyAddInFor(AddIn addin) {
        if (addin == null)
            return null;

        Dependency depends = addin.getDependency();

        return getDependencyAddIn(depends);
    }

    /**
     * Finds only entries whose key, built in loadServerSettings from id, version and identifier,
     * equals the given Dependency.
     */
    public AddIn getDependencyAddIn(Dependency depends) {
        if (depends == null)
            return null;

        if (_allAddIns == null) {
            return null;
        }

        return _allAddIns.get(depends);
    }

    /**
     * Checks the id only, so any installed version counts.
     */
    public boolean isInstalled(AddIn addin) {
        if (addin == null)
            return false;

        if (addin.getId() == null)
            return false;

        return _installedAddInsById.containsKey(addin.getId());
    }

    public boolean isInstalled(String id) {
        if (id == null)
            return false;

        return _installedAddInsById.containsKey(id);
    }

    /**
     * True only when a queued install exists for the id and holds this same version.
     */
    public boolean isPendingToInstall(AddIn addin) {
        if (addin == null)
            return false;

        if (addin.getId() == null)
            return false;

        AddIn pending = _pendingToInstallAddInsById.get(addin.getId());

        if (pending != null && pending.equalsVersion(addin))
            return true;

        return false;
    }

    /**
     * Same rule as isPendingToInstall, applied to the uninstall queue.
     */
    public boolean isPendingToUninstall(AddIn addin) {
        if (addin == null)
            return false;

        if (addin.getId() == null)
            return false;

        AddIn pending = _pendingToUninstallAddInsById.get(addin.getId());

        if (pending != null && pending.equalsVersion(addin))
            return true;

        return false;
    }

    /**
     * Returns whatever version is installed for the id, which may differ from the argument's
     * version.
     */
    public AddIn getInstalledAddIn(AddIn addin) {
        if (addin == null)
            return null;

        return _installedAddInsById.get(addin.getId());
    }

    /**
     * With a server list in memory, fetched or cached, scans the installed list by equals;
     * otherwise reads the version the registry records for the id. Null when neither source has
     * it.
     */
    public String getVersionForInstalledAddin(AddIn addin) {
        if (addin == null)
            return null;

        if (wasServerConnectionEstablished()) {
            for (AddIn ad : _installedAddIns) {
                if (ad.equals(addin)) {
                    return ad.getVersion();
                }
            }
        } else if (addin.getId() != null) {
            return RegistryUtilities.getVersionForAddin(addin.getId());
        }

        return null;
    }

    /**
     * Returns the live internal vector, not a copy. Later loads clear and refill it, and changes
     * made through it bypass the id map and save().
     */
    public Vector<AddIn> getInstalledAddInsList() {
        return this._installedAddIns;
    }

    public AddIn getPendingToInstallAddIn(AddIn addin) {
        if (addin == null)
            return null;

        if (addin.getId() == null)
            return null;

        return _pendingToInstallAddInsById.get(addin.getId());
    }

    public AddIn getPendingToUninstallAddIn(AddIn addin) {
        if (addin == null)
            return null;

        if (addin.getId() == null)
            return null;

        return _pendingToUninstallAddInsById.get(addin.getId());
    }

    /**
     * Live internal vector, like getInstalledAddInsList.
     */
    public Vector<AddIn> getPendingToInstallAddInsList() {
        return this._pendingToInstallAddIns;
    }

    public Vector<AddIn> getPendingToUninstallAddInsList() {
        return this._pendingToUninstallAddIns;
    }

    /**
     * Supported means CacheUtility.compareWithEnvironment(maxver) is zero or positive; a negative
     * result is logged as outdated. A null add-in counts as unsupported.
     */
    public boolean isAddinStillSupported(AddIn addin) {

        if (addin == null) {
            return false;
        }

        String maxver = addin.getMaxVer();

        if (CacheUtility.compareWithEnvironment(maxver) >= 0) {
            return true;
        } else {
            // if max.ver < env.version

            LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                    "Addin " + addin.toString() + " is installed, but it is outdated (no longer supported).");
        }

        return false;
    }

    /**
     * Reads the id's version from the registry, then returns the supported flag of the first
     * server entry with that id and version that the registry also confirms. It returns false
     * without a registry version, without a server list, or when no entry matches.
     */
    public boolean isInstalledAddinStillSupported(String addinId) {
        if (addinId == null) {
            return false;
        }

        String addinVersion = RegistryUtilities.getVersionForAddin(addinId);

        if (addinVersion == null) {
            return false;
        }

        if (_allAddIns == null) {
            return false;
        }

        if (wasServerConnectionEstablished()) {
            for (AddIn a : _allAddIns.values()) {
                String id = a.getId();
                String ver = a.getVersion();

                if (addinId.equals(id) && addinVersion.equals(ver)) {
                    // A group entry stands for several versions; its first member is the one
                    // checked.
                    if (a instanceof AddInsGroup) {
                        a = ((AddInsGroup) a).getAddInAt(0);
                    }

                    if (a != null && RegistryUtilities.isInstalledInRegistry(id, ver)) {
                        if (isAddinStillSupported(a)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when the id is not installed at all, or when the installed version string differs from
     * the one the available group for the id reports. Any difference counts, so an installed
     * version newer than the server's also reports an update.
     */
    public boolean updateExist(AddIn addin) {
        if (addin == null)
            return false;

        AddIn installed = _installedAddInsById.get(addin.getId());

        if (installed == null) {
            return true;
        }

        if (_availableAddInsById == null)
            return false;

        AddIn latest = _availableAddInsById.get(addin.getId());

        if (latest == null)
            return false;

        return !installed.getVersion().equals(latest.getVersion());
    }

    /**
     * Searches the server list, including each member of every group, for an entry with the id
     * whose version CacheUtility.compare places after the given one. It always returns false when
     * no server list was obtained.
     */
    public boolean hasNewerVersion(String id, String version) {
        if (id == null || version == null) {
            return false;
        }
        if (wasServerConnectionEstablished()) {
            if (_availableAddIns == null)
                return false;
            for (AddIn addin : _availableAddIns) {
                if (addin == null) {
                    continue;
                }
                if (addin instanceof AddInsGroup) {
                    AddInsGroup group = (AddInsGroup) addin;
                    for (int i = 0; i < group.getAddInsNo(); i++) {
                        AddIn a = group.getAddInAt(i);
                        if (a == null) {
                            continue;
                        }
                        if (id.equals(a.getId())) {
                            if(CacheUtility.compare(version, a.getVersion()) < 0) {
                                return true;
                            }
                        }
                    }
                } else if (id.equals(addin.getId())) {
                    if (CacheUtility.compare(version, addin.getVersion()) < 0)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Result of the last updateRuntime() call. The private overload uses it as a running
     * accumulator, which is why the public method resets it between passes.
     */
    private RUNTIME strongestRuntime = RUNTIME.NORMAL;

    /**
     * Computes the strongest runtime the queued work needs: one pass over the uninstall queue, one
     * over the install queue, then a pass combining the two results. Example: the uninstall queue
     * needs STARTUP and the install queue only NORMAL, so the passes give STARTUP and NORMAL, and
     * combining keeps STARTUP. Returns NORMAL when both queues are empty.
     */
    public RUNTIME updateRuntime() {

        updateRuntime(null);

        if (_pendingToInstallAddIns.size() == 0 && _pendingToUninstallAddIns.size() == 0) {
            strongestRuntime = RUNTIME.NORMAL;
            return strongestRuntime;
        } else if (_pendingToUninstallAddIns.size() != 0) {
            for (AddIn addin : _pendingToUninstallAddIns) {
                updateRuntime(addin.getRuntime());
            }
        }

        RUNTIME uninstall = strongestRuntime;

        // Reset so the uninstall result does not feed into the install pass; the two are combined
        // at the end.
        updateRuntime(null);

        if (_pendingToInstallAddIns.size() != 0) {
            for (AddIn addin : _pendingToInstallAddIns) {
                updateRuntime(addin.getRuntime());
            }
        }

        RUNTIME install = strongestRuntime;

        updateRuntime(null);

        updateRuntime(uninstall);
        updateRuntime(install);

        return strongestRuntime;
    }

    /**
     * Folds one runtime into the accumulator. Null resets it to NORMAL, and empty queues force
     * NORMAL. STARTUP, once reached, is kept. From NORMAL any value is taken. Otherwise any
     * non-NORMAL value replaces the current one, so among other values the last wins. An add-in
     * with a null runtime therefore resets the pass.
     */
    private void updateRuntime(RUNTIME runtime) {
        if (runtime == null) {
            strongestRuntime = RUNTIME.NORMAL;
            return;
        }
        if (_pendingToInstallAddIns.size() == 0 && _pendingToUninstallAddIns.size() == 0) {
            strongestRuntime = RUNTIME.NORMAL;
            return;
        }

        if (strongestRuntime == RUNTIME.STARTUP) {
            return;
        } else if (strongestRuntime == RUNTIME.NORMAL) {
            strongestRuntime = runtime;
            return;
        } else if (runtime != RUNTIME.NORMAL) {
            strongestRuntime = runtime;
        }

    }

    /**
     * Full refresh. The server list must load first, because the registry and calc scans in
     * loadLocalSettings look installed versions up in it and stop early when it is empty. With
     * doUpdate, installed add-ins past their max version are queued for replacement. Listeners are
     * told the load is done even after an exception.
     */
    public void loadSettings(boolean doUpdate) {

        try {
            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Start loading settings.");

            loadServerSettings();
            loadLocalSettings();

            boolean edited = false;

            // INNO add-ins are replaced only when the environment allows automatic updates.
            if (env.isAutoUpdateEnabled() && doUpdate && _installedAddIns != null && _installedAddIns.size() > 0) {
                for (AddIn ad : _installedAddIns) {
                    // updateObsoleteAddIn changes only the pending queues, not _installedAddIns,
                    // so calling it while iterating this list does not change the list.
                    if (ad.getType().equals(TYPE.INNO) && !isAddinStillSupported(ad)) {
                        updateObsoleteAddIn(ad);

                        if (!edited) {
                            edited = true;
                        }
                    }
                }
            }

            // ZIP installs are updated regardless of the auto-update setting
            if (doUpdate && _installedAddIns != null && _installedAddIns.size() > 0) {
                for (AddIn ad : _installedAddIns) {
                    if (ad.getType().equals(TYPE.ZIP)
                            && !isAddinStillSupported(ad)) {
                        updateObsoleteAddIn(ad);

                        if (!edited) {
                            edited = true;
                        }
                    }
                }
            }

            // if changes were done, save to XML
            if (edited) {
                // Each mark call has already saved; this writes the final state once more after
                // all replacements.
                save();
            }

            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "End loading settings.");

            this.notifyLoadingComplete();
        } catch (Exception e) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Exception while loading settings", e);

            this.notifyLoadingComplete();
        }
    }

    /**
     * load the addins.xml file from the extension server
     */
    private void loadServerSettings() {
        // clear collection so they have a fresh load
        _availableAddInsById.clear();
        _allAddIns.clear();

        synchronized (_mutex) {
            if (_availableAddIns != null)
                _availableAddIns.clear();
        }

        // get node from server (or the cached copy)
        CVSXMLNode node = getAddinNode();
        // Without a server list or a cache, the indexes stay empty, and the later registry and
        // calc scans find nothing.
        if (node == null) {
            return;
        }

        List<String> extList = env.getAvailableExtensionsList();

        env.getVersion();

        // Base that xmlToAddIn prepends to each file's relative download path.
        String url = node.getAttribute("url");

        // loop through installed items to update the AddIn fields
        for (CVSXMLNode child : node.getChildrenNodes()) {
            // add new addIn to list
            if (!child.getName().equals(ADDIN_NODE_NAME)) {
                continue;
            }

            AddIn addin = xmlToAddIn(child, url);

            // check for QST version compatibility, so load only the addins
            // that are compatible
            // to this version
            if (addin.getOS() == OS.getCurrentOS() || addin.getOS() == OS.ALL) {
                // Keeps only entries whose min version is at or below the environment and whose
                // max version is at or above it, by CacheUtility's ordering.
                if (CacheUtility.compareWithEnvironment(addin.getMinVer()) <= 0
                        && CacheUtility.compareWithEnvironment(addin.getMaxVer()) >= 0) {

                    String id = addin.getId();

                    // The key carries id, version and identifier, so entries differing in any of
                    // them are kept apart, and an identical triple overwrites the earlier entry.
                    Dependency depends = new Dependency();
                    depends.setId(id);
                    depends.setVersion(addin.getVersion());
                    depends.setIdentifier(addin.getIdentifier());

                    this._allAddIns.put(depends, addin);

                    // get the AddIns that are available for this environment
                    // if applicable
                    if (extList != null && extList.contains(id)) {
                        // Only ids the environment allows are grouped for listing. Every version
                        // of one id goes into a single group named by the id, and the group's
                        // getId is the key.
                        AddInsGroup group = this._availableAddInsById.get(id);

                        if (group == null) {
                            AddInsGroup newGroup = new AddInsGroup();
                            newGroup.setName(id); // the group is uniquely
                            // identified by the
                            // "name" given to it

                            newGroup.addAddIn(addin);

                            this._availableAddInsById.put(newGroup.getId(), newGroup);
                        } else {
                            group.addAddIn(addin);
                        }
                    }
                }
            }
        }

        // update the _availableAddIns list
        if (this._availableAddInsById != null) {
            // Builds the list in a new vector and swaps it in under the lock, so getAddInVector
            // sees either the cleared list or the complete new one.
            Enumeration<AddInsGroup> e = this._availableAddInsById.elements();
            Vector<AddIn> temp = new Vector<AddIn>();

            while (e.hasMoreElements()) {
                temp.add(e.nextElement());
            }

            synchronized (_mutex) {
                this._availableAddIns = temp;
            }
        }
    }

    /**
     * load the local addins.xml files and the installed addins
     */
    public void loadLocalSettings() {
        Logger logger = LoggingUtility.getInstance().LOGGER;

        try {

            logger.log(Level.INFO, "Start Loading Local Settings");
            // Clears every installed and pending collection first, so the state is rebuilt only
            // from the files, the registry and the calc scan.
            synchronized (_mutex) {
                _installedAddIns.clear();
            }

            _installedAddInsById.clear();

            _pendingToInstallAddIns.clear();
            _pendingToInstallAddInsById.clear();

            _pendingToUninstallAddIns.clear();
            _pendingToUninstallAddInsById.clear();

            // Returns with empty collections when no environment is set.
            if (env == null) {
                logger.log(Level.SEVERE, "Null environment");
                return;
            }

            String qstInstallationPath = Platform.getQstInstallPath();
            // The install-path file holds non-shared entries and the settings-directory file holds
            // shared ones, matching the split made by save().
            CVSXMLFile currentVersionAddinsXml = new CVSXMLFile(qstInstallationPath + ADDINS_FILE_NAME);
            CVSXMLFile localAddinsXML = new CVSXMLFile(env.getSettingsDirPath() + File.separator + ADDINS_FILE_NAME);

            // copy the XML collections
            loadAddinsFromXmlFile(localAddinsXML);
            // Read after the settings-directory file. For an id present in both, the map keeps
            // this file's entry while the vectors hold both.
            loadAddinsFromXmlFile(currentVersionAddinsXml);

            // Windows specific
            loadInstalledAddinsFromRegistry();

            // Runs after the XML files so that detected installations can cancel queued installs
            // read from them.
            loadInstalledCalcAddIns();

            notifyLoadingComplete();

            // Writes back the rebuilt state, which now includes the registry and calc detections.
            save();
            LoggingUtility.getInstance().logInstalledAddIns();

            logger.log(Level.INFO, "End Loading Local Settings");
        } catch (Exception e) {
            // Only a message is logged, so the collections may be left partly filled.
            logger.log(Level.SEVERE, "Exceptian at Loading Local Settings");
        }

    }

    /**
     * Adds a file's installed, pending-install and pending-uninstall entries to the collections
     * without clearing them. A missing file or any exception keeps whatever was already read.
     */
    private void loadAddinsFromXmlFile(CVSXMLFile addinsXml) {

        try {
            CVSXMLNode node = addinsXml.loadXMLNode();
            if (node != null) {

                // copy "installed" node
                CVSXMLNode installedNode = node.getChildNode(INSTALLED_NODES_NAME);
                if (installedNode != null) {
                    Vector<AddIn> temp = new Vector<AddIn>();

                    for (CVSXMLNode child : installedNode.getChildrenNodes()) {
                        if (!child.getName().equals(ADDIN_NODE_NAME))
                            continue;

                        AddIn addin = xmlToAddIn(child, null);

                        // OXT and INNO entries are not taken from this file; they reach the
                        // installed collections only through the registry and calc scans.
                        switch (addin.getType()) {
                            case OXT:
                            case INNO:
                                // these are not taken from the XML file
                                continue;

                            default:
                                temp.add(addin);

                                // add also to the installedAddInsById collection
                                _installedAddInsById.put(addin.getId(), addin);

                                break;
                        }
                    }

                    synchronized (_mutex) {
                        _installedAddIns.addAll(temp);
                    }
                }

                // copy "pending_install"
                CVSXMLNode installPendingNode = node.getChildNode(PENDING_INSTALL_NODES_NAME);
                if (installPendingNode != null) {
                    // Pending entries are taken whatever their type.
                    for (CVSXMLNode child : installPendingNode.getChildrenNodes()) {
                        if (child.getName().equals(ADDIN_NODE_NAME)) {
                            AddIn addin = xmlToAddIn(child, null);

                            _pendingToInstallAddIns.add(addin);
                            _pendingToInstallAddInsById.put(addin.getId(), addin);
                        }
                    }
                }

                // copy "pending_uninstall
                CVSXMLNode pendingUninstallNode = node.getChildNode(PENDING_UNINSTALL_NODES_NAME);
                if (pendingUninstallNode != null) {
                    for (CVSXMLNode child : pendingUninstallNode.getChildrenNodes()) {
                        if (child.getName().equals(ADDIN_NODE_NAME)) {
                            AddIn addin = xmlToAddIn(child, null);

                            _pendingToUninstallAddIns.add(addin);
                            _pendingToUninstallAddInsById.put(addin.getId(), addin);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Exceptian at loading addins from xml file");
        }
    }

    /**
     * Marks calc add-ins as installed when "calc" is an allowed id, a server group exists for it
     * and Platform.getInstalledCalc reports entries. Each entry is resolved against the server
     * index by identifier and version, and unmatched entries are skipped.
     */
    private void loadInstalledCalcAddIns() {
        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Start Loading installed calc addins");


        String id = "calc";

        List<String> extList = env.getAvailableExtensionsList();

        if (extList == null) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Null availableExtensionsList");
            return;
        }

        if (!extList.contains(id)) {
            LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "The calc type is not available for this enviroument");
            return;
        }

        AddInsGroup group = this._availableAddInsById.get(id);

        if (group == null) {
            LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "No addin of calc type available");
            return;
        }

        ArrayList<String> extension = Platform.getInstalledCalc();

        if (extension != null && extension.size() != 0) {
            // One Dependency serves as a lookup key only and is overwritten on every pass of the
            // loop.
            Dependency depend = new Dependency();
            depend.setId("calc");

            Vector<AddIn> temp = new Vector<AddIn>();

            AddIn addin;
            for (String ext : extension) {
                // entries are "identifier\0version"
                String[] parts = ext.split("\0");
                depend.setIdentifier(parts[0]);
                depend.setVersion(parts[1]);

                addin = this.getDependencyAddIn(depend);
                if (addin == null) {
                    continue;
                }

                temp.add(addin);
                // All matches share the id calc, so the map keeps the last one found while the
                // vector keeps each of them.
                _installedAddInsById.put(id, addin);

                // if installed, but marked as pending to install, remove
                // it from the pending to install list
                AddIn pendingInstall = this.getPendingToInstallAddIn(addin);
                // Only a queued install of the same version is dropped; a queued install of
                // another version stays.
                if (pendingInstall != null && pendingInstall.equalsVersion(addin)) {
                    _pendingToInstallAddIns.remove(pendingInstall);
                    _pendingToInstallAddInsById.remove(id);
                    LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                            "Addin " + addin.toString() + " is already installed. Unmarked as pending installation.");
                }
            }

            if (temp.size() > 0) {
                synchronized (_mutex) {
                    _installedAddIns.addAll(temp);
                }
            }

        } else {
            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "No installed calc addins");
            return;
        }
    }

    // Windows specific
    private void loadInstalledAddinsFromRegistry() {
        // For each allowed id with a version in the registry, finds the server entry with that id
        // and version and records it as installed. It needs the server index, so it does nothing
        // before loadServerSettings has filled it.
        if (OS.getCurrentOS() != OS.WINDOWS) {
            return;
        }

        if (_allAddIns == null || _allAddIns.size() <= 0) {
            return;
        }

        List<String> extList = env.getAvailableExtensionsList();

        if (extList == null || extList.size() <= 0) {
            return;
        }

        Dependency depend = new Dependency();
        Vector<AddIn> temp = new Vector<AddIn>();

        AddIn addin;

        for (String id : extList) {
            String version = RegistryUtilities.getVersionForAddin(id);

            if (version == null) {
                continue;
            }

            // The key is reused across ids; only id and version are set here.
            depend.setId(id);
            depend.setVersion(version);

            addin = this.getDependencyAddIn(depend);
            if (addin == null) {
                continue;
            }

            temp.add(addin);
            _installedAddInsById.put(id, addin);

            // if installed, but marked as pending to install, remove
            // it from the pending to install list
            AddIn pendingInstall = this.getPendingToInstallAddIn(addin);
            // Same rule as in the calc scan: only a queued install of the same version is
            // cancelled.
            if (pendingInstall != null && pendingInstall.equalsVersion(addin)) {
                _pendingToInstallAddIns.remove(pendingInstall);
                _pendingToInstallAddInsById.remove(id);
                LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                        "Addin " + id + " " + version + " is already installed. Unmarked as pending installation.");
            }
        }

        if (temp.size() > 0) {
            synchronized (_mutex) {
                _installedAddIns.addAll(temp);
            }
        }

    }

    /**
     * Queues replacement of an outdated add-in: its uninstall, and the install of the server group
     * for its id. Every mark call saves and notifies, so listeners see several updates for one
     * replacement. For INNO, the install is skipped when the registry already holds the group's
     * version.
     */
    private void updateObsoleteAddIn(AddIn a) {
        if (a == null) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Null addin.");
            return;
        }

        // add the older version to the pending to uninstall collection
        markAsPendingToUninstall(a);
        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "AddIn " + a.toString() + " needs to be updated.");

        // add the newer version to the pending to install collection
        // (if the newer version is not already installed)
        if (_availableAddInsById == null) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Null avaiable addins.");
            return;
        }

        AddIn newestAddin = this._availableAddInsById.get(a.getId());
        if (newestAddin == null) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not find the addin with id: " + a.getId());
        } else {
            // Clears both queues for the id so that the re-queue below starts from a known state.
            unmarkAsPending(newestAddin);
            // unmarkAsPending also dropped the uninstall queued above for the same id
            markAsPendingToUninstall(a);
            if (a.getType().equals(TYPE.INNO) && RegistryUtilities.isInstalledInRegistry(newestAddin.getId(), newestAddin.getVersion())) {
                return;
            }
            // The group object itself becomes the queued install entry.
            markAsPendingToInstall(newestAddin);
        }
    }

    /**
     * Writes the state to two files: shared entries go to addins.xml in the settings directory and
     * the rest go under Platform.getQstInstallPath(). If the settings directory is missing and
     * cannot be created, the path becomes empty, so the file is written to File.separator plus
     * addins.xml, for example /addins.xml on Unix-like systems.
     */
    private void save() {

        // create directory if it doesn't exist;
        // on failure fall back to an empty settings path
        String settings_path = this.env.getSettingsDirPath();

        if (settings_path != null) {
            File settingsDirObj = new File(settings_path);

            if (!settingsDirObj.exists()) {
                if (!settingsDirObj.mkdirs()) {
                    settings_path = "";
                }
            }
        } else {
            settings_path = "";
        }

        // save addins.xml to user folder
        CVSXMLFile sharedAddinFile = new CVSXMLFile(settings_path + File.separator + ADDINS_FILE_NAME);
        if (!sharedAddinFile.saveXMLNode(this.generateAddinsXml(true)))
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not save " + settings_path + File.separator + ADDINS_FILE_NAME);

        String qstInstallationPath = Platform.getQstInstallPath();

        // save addins.xml to QST folder
        CVSXMLFile currentVersionAddinsXml = new CVSXMLFile(qstInstallationPath + ADDINS_FILE_NAME);
        // The install path is joined to the file name without a separator, so
        // Platform.getQstInstallPath() must end with one; loadLocalSettings builds the same path.
        if (!currentVersionAddinsXml.saveXMLNode(this.generateAddinsXml(false)))
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not save " + qstInstallationPath + ADDINS_FILE_NAME);

    }

    /**
     * Builds the extensions root with installed, pending_install and pending_uninstall children,
     * each filtered by the shared flag. True keeps only shared entries and false only non-shared
     * ones, so the two files never hold the same entry. Returns null on any exception, and save
     * then passes that null to saveXMLNode.
     */
    private CVSXMLNode generateAddinsXml(boolean forSharedAddins) {
        try {
            CVSXMLNode root = new CVSXMLNode("extensions");

            // "installed" node
            CVSXMLNode installedNode = new CVSXMLNode(INSTALLED_NODES_NAME);
            for (AddIn add : _installedAddIns) {
                CVSXMLNode addInNode = addInToXML(add);

                if (forSharedAddins && add.isSharedInstall()) {
                    installedNode.addChildNode(addInNode);
                } else if (!forSharedAddins && !add.isSharedInstall()) {
                    installedNode.addChildNode(addInNode);
                }
            }

            // "pending_install" node
            CVSXMLNode pendingInstallNode = new CVSXMLNode(PENDING_INSTALL_NODES_NAME);
            for (AddIn add : _pendingToInstallAddIns) {
                CVSXMLNode addInNode = addInToXML(add);

                if (forSharedAddins && add.isSharedInstall()) {
                    pendingInstallNode.addChildNode(addInNode);
                } else if (!forSharedAddins && !add.isSharedInstall()) {
                    pendingInstallNode.addChildNode(addInNode);
                }
            }

            // "pending_uninstall" node
            CVSXMLNode pendingUninstallNode = new CVSXMLNode(PENDING_UNINSTALL_NODES_NAME);
            for (AddIn add : _pendingToUninstallAddIns) {
                CVSXMLNode addInNode = addInToXML(add);

                if (forSharedAddins && add.isSharedInstall()) {
                    pendingUninstallNode.addChildNode(addInNode);
                } else if (!forSharedAddins && !add.isSharedInstall()) {
                    pendingUninstallNode.addChildNode(addInNode);
                }
            }

            // add the child nodes
            root.addChildNode(installedNode);
            root.addChildNode(pendingInstallNode);
            root.addChildNode(pendingUninstallNode);

            return root;
        } catch (Exception e) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Exceptian at generating addins.xml file");
        }
        return null;
    }

    /**
     * Copies a file by channel transfer, creating the destination if needed. A missing source is
     * skipped without a message, and every error is only logged. FileOutputStream truncates an
     * existing destination before the copy.
     */
    public void copyFiles(File sourceFile, File destFile) {
        if (sourceFile == null || destFile == null) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
                    "Unable to copy addins.xml to logs directory. Source or destination is NULL");
            return;
        }

        if (!sourceFile.exists()) {
            return;
        }

        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException io) {
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Unable to create destination for addins.xml");
                return;
            }
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Copy addins.xml in logs folder.", e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException ex) {
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Copy addins.xml to logs folder.", ex);
            }
        }
    }

    /**
     * Builds an AddIn from one addin element, passing each attribute value on unchanged. When
     * urlPath is given it is prepended to each file's path without a separator, so it must end
     * with one: base/ plus a.zip gives base/a.zip.
     */
    public static AddIn xmlToAddIn(CVSXMLNode child, String urlPath) {
        String idStr = child.getAttribute("id");
        String nameStr = child.getAttribute("name");
        String versionStr = child.getAttribute("version");
        String dateStr = child.getAttribute("date");
        String minVerStr = child.getAttribute("minver");
        String maxVerStr = child.getAttribute("maxver");
        String osStr = child.getAttribute("os");
        String typeStr = child.getAttribute("type");
        String runtimeStr = child.getAttribute("runtime");

        String identifierStr = child.getAttribute("identifier");

        String locationStr = child.getAttribute("location");
        String sharedStr = child.getAttribute("shared");

        AddIn addIn = new AddIn();

        // extract from XML
        addIn.setId(idStr);
        addIn.setName(nameStr);
        addIn.setVersion(versionStr);
        addIn.setDate(dateStr);
        addIn.setMinVer(minVerStr);
        addIn.setMaxVer(maxVerStr);
        addIn.setOS(OS.fromRepr(osStr));
        addIn.setType(TYPE.fromRepr(typeStr));
        addIn.setRuntime(RUNTIME.getRuntime(runtimeStr));
        addIn.setIdentifier(identifierStr);

        //set location
        addIn.setLocation(locationStr);
        addIn.setSharedInstall(sharedStr);
                
        // set child item-specific information
        for (CVSXMLNode c : child.getChildrenNodes()) {
            if (c.getName().equals("dependency")) {
                String id = c.getAttribute("id");
                String version = c.getAttribute("version");
                String owner = c.getAttribute("owner");

                String err = null;

                // get the err node
                CVSXMLNode errNode = c.getChildNode("err");
                if (errNode != null) {
                    err = errNode.getCData();
                }

                // A dependency without id or version is ignored; each valid dependency child is
                // passed to setDependency in document order.
                if (id != null && version != null) {
                    Dependency d = new Dependency();
                    d.setId(id);
                    d.setVersion(version);
                    d.setOwner(owner);
                    d.setErrorMessage(err);
                    addIn.setDependency(d);
                }
            } else if (c.getName().equals("file")) {
                /*
                 * convert downloadURL to full path given by the server.
                 */
                String downloadURL = c.getContent();
                if (urlPath != null) {
                    downloadURL = urlPath + downloadURL;
                }

                AddInFile file = new AddInFile(downloadURL);

                String executeAfterInstallAllStr = c.getAttribute("executeAfterDownloadAll");

                if (executeAfterInstallAllStr != null) {
                    // Boolean.valueOf yields true only for the text true in any letter case; any
                    // other text means false.
                    boolean value = Boolean.valueOf(executeAfterInstallAllStr);
                    file.setExecuteAfterDownloadAll(value);
                } else {
                    file.setExecuteAfterDownloadAll(false);
                }

                String regsvr32Str = c.getAttribute("regsvr32");

                if (regsvr32Str != null) {
                    boolean value = Boolean.valueOf(regsvr32Str);
                    file.setRegsvr32(value);
                } else {
                    file.setRegsvr32(false);
                }

                String winuninst = c.getAttribute("winuninst");

                if (winuninst != null) {
                    file.setWinuninst(winuninst);
                } else {
                    file.setWinuninst(null);
                }

                // parseBoolean treats a missing attribute (null) as false.
                boolean instSilentMode = Boolean.parseBoolean(c.getAttribute("instSilentMode"));
                file.setInstSilentMode(instSilentMode);

                boolean uninstSilentMode = Boolean.parseBoolean(c.getAttribute("uninstSilentMode"));
                file.setUninstSilentMode(uninstSilentMode);

                file.setParent(addIn);
                addIn.addFile(file);
            } else if (c.getName().equals("desc")) {
                String description = c.getContent();
                String cdata = c.getCData();

                // Trimmed CDATA takes precedence over plain text content.
                if (cdata != null) {
                    description = cdata.trim();
                }

                addIn.setDescription(description);
            }
        }

        return addIn;
    }

    /**
     * Inverse of xmlToAddIn, used when saving. Null fields are omitted, but shared is always
     * written, and a dependency always gets an err child even when its message is null. Expects a
     * non-null add-in.
     */
    public static CVSXMLNode addInToXML(AddIn addin) {
        CVSXMLNode node = new CVSXMLNode(ADDIN_NODE_NAME);

        // write to XML
        if (addin.getId() != null)
            node.addAttribute("id", addin.getId());

        if (addin.getName() != null)
            node.addAttribute("name", addin.getName());

        if (addin.getVersion() != null)
            node.addAttribute("version", addin.getVersion());

        if (addin.getIdentifier() != null)
            node.addAttribute("identifier", addin.getIdentifier());
        
        if (addin.getDate() != null)
            node.addAttribute("date", addin.getDate());

        if (addin.getOS() != null)
            node.addAttribute("os", addin.getOS().toString());

        if (addin.getType() != null)
            node.addAttribute("type", addin.getType().toString());

        if (addin.getLocation() != null)
            node.addAttribute("location", addin.getLocation());

        if (addin.getMinVer() != null)
            node.addAttribute("minver", addin.getMinVer());

        if (addin.getMaxVer() != null)
            node.addAttribute("maxver", addin.getMaxVer());

        if (addin.getRuntime() != null)
            node.addAttribute("runtime", addin.getRuntime().toString());
                
        node.addAttribute("shared", String.valueOf(addin.isSharedInstall()));
        
        // dependency
        Dependency depends = addin.getDependency();

        if (depends != null) {
            CVSXMLNode dependsNode = new CVSXMLNode("dependency");

            dependsNode.addAttribute("id", depends.getId());
            dependsNode.addAttribute("version", depends.getVersion());

            if (depends.getIdentifier() != null) {
                dependsNode.addAttribute("identifier", depends.getIdentifier());
            }

            if (depends.getOwner() != null) {
                dependsNode.addAttribute("owner", depends.getOwner());
            }

            CVSXMLNode errNode = new CVSXMLNode("err");
            errNode.setCData(depends.getErrorMessage());

            dependsNode.addChildNode(errNode);

            node.addChildNode(dependsNode);
        }

        // files
        for (int i = 0; i < addin.getFileNo(); i++) {
            AddInFile f = addin.getFileAt(i);

            CVSXMLNode fileNode = new CVSXMLNode("file");

            // The URL stored here is already joined with the server base, so reading it back with
            // a null urlPath, as loadAddinsFromXmlFile does, keeps it unchanged.
            if (f.getDownloadURL() != null)
                fileNode.setContent(f.getDownloadURL());

            fileNode.addAttribute("executeAfterDownloadAll", Boolean.toString(f.isExecuteAfterDownloadAll()));
            fileNode.addAttribute("regsvr32", Boolean.toString(f.isRegsvr32()));

            if (f.getWinuninst() != null)
                fileNode.addAttribute("winuninst", f.getWinuninst());

            if (f.getFileName() != null)
                fileNode.addAttribute("name", f.getFileName());

            fileNode.addAttribute("instSilentMode", "" + f.isInstSilentMode());
            fileNode.addAttribute("uninstSilentMode", "" + f.isUninstSilentMode());

            node.addChildNode(fileNode);
        }

        return node;
    }

    /**
     * Parses the server list into add-ins without any OS, version or allowed-id filter. It still
     * updates the connection flags and the cache through getAddinNode. If no list is available the
     * failure is caught, so the result is empty instead of an exception.
     */
    private Vector<AddIn> getAddIns() {
        Vector<AddIn> addIns = new Vector<AddIn>();
        try {
            CVSXMLNode node = getAddinNode();

            String url = node.getAttribute("url");

            for (CVSXMLNode child : node.getChildrenNodes()) {
                if (child.getName().equals(ADDIN_NODE_NAME)) {
                    AddIn addin = xmlToAddIn(child, url);
                    addIns.add(addin);
                }
            }
        } catch (Throwable t) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
        }
        return addIns;
    }

    /**
     * Fetches addins.xml from the server with RETRY_SERVER_COUNT attempts, each allowed
     * CONNECTION_TIMEOUT ms to connect and READ_TIMEOUT ms for each read. After the last failed
     * attempt it falls back to the cached addins_server.xml in the settings dir. _serverConnected
     * is true both on success and when the cache is used; _offlineMode is true only for the cache.
     * Returns null when neither source is available.
     */
    private CVSXMLNode getAddinNode() {
        /*
         * Handle retry and time outs
         */
        this._serverConnected = false;
        InputStream inStream = null;
        String serverAddress = env.getServerAddress() + "/" + ADDINS_FILE_NAME;
        // With RETRY_SERVER_COUNT at 2, a failed first attempt loops once more, and only a failure
        // on the second reaches the cache fallback inside the catch.
        for (int i = 1; i <= ExtensionsAPI.RETRY_SERVER_COUNT; i++) {
            try {
                URL url = new URL(serverAddress);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "URLConnection set timeouts: connection = " + conn.getConnectTimeout() + " reading = " + conn.getReadTimeout());

                // getInputStream is what actually opens the connection, so the timeouts have to be
                // set before this call.
                inStream = conn.getInputStream();
                break;
            } catch (Throwable e) {
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Exception while connecting to address: " + serverAddress, e);
                if (e instanceof IOException) {
                    LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Attempt " + i + " of " + ExtensionsAPI.RETRY_SERVER_COUNT + ": " + e.getMessage());
                }

                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (Throwable t) {
                        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Error when closing input stream", t);
                    }
                }
                if (i == ExtensionsAPI.RETRY_SERVER_COUNT) {
                    // fall back to the cached copy of the server file
                    CVSXMLFile server_addins = new CVSXMLFile(
                            env.getSettingsDirPath() + CVSXMLFile.SEPARATOR + CACHED_SERVER_ADDINS_FILE_NAME);
                    CVSXMLNode node = null;
                    if (server_addins.exists()) {
                        node = server_addins.loadXMLNode();
                        this._serverConnected = true;
                        this._offlineMode = true;
                        LoggingUtility.getInstance().LOGGER.log(Level.WARNING,
                                "Server did not respond. Using local " + CACHED_SERVER_ADDINS_FILE_NAME + " file.");
                    } else {
                        this._serverConnected = false;
                        this._offlineMode = false;
                        LoggingUtility.getInstance().LOGGER.log(Level.WARNING,
                                "Server did not respond. Local " + CACHED_SERVER_ADDINS_FILE_NAME + " file NOT found.");
                    }
                    return node;
                }
            }
        }

        // Reached only after a successful getInputStream; the response is read as one XML node and
        // the stream is then closed.
        BufferedInputStream in = new BufferedInputStream(inStream);
        CVSStreamXMLNodeReader reader = new CVSStreamXMLNodeReader(in);
        CVSXMLNode node = reader.readNextXMLNode();
        try {
            in.close();
        } catch (Throwable t) {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Error when closing input stream", t);
        }

        // Marked connected even if parsing returned null; loadServerSettings then leaves its
        // indexes empty.
        this._serverConnected = true;
        this._offlineMode = false;

        CVSXMLFile server_addins = new CVSXMLFile(
                env.getSettingsDirPath() + CVSXMLFile.SEPARATOR + CACHED_SERVER_ADDINS_FILE_NAME);
        // The cache is overwritten after every successful fetch, so the fallback reflects the last
        // good download; an answer that could not be read leaves it as it was.
        if (node != null)
            server_addins.saveXMLNode(node);
        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Caching the server/" + ADDINS_FILE_NAME + " file to the local settings/" + CACHED_SERVER_ADDINS_FILE_NAME + " file.");
        return node;
    }

    /**
     * Also true in offline mode; isOfflineMode tells the two cases apart.
     */
    public boolean wasServerConnectionEstablished() {
        return this._serverConnected;
    }

    public boolean isOfflineMode() {
        return this._offlineMode;
    }

    /**
     * The env argument is not used; the environment passed to setEnvironment applies. doUpdate is
     * passed on to loadSettings.
     */
    public void loadServerSettings(ExtensionsManager.IEnvironment env, boolean doUpdate) {
        this.loadSettings(doUpdate);
    }
}
