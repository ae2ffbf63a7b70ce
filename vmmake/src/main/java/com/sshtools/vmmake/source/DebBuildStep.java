/*
 * Mutable holder of one deb step's settings: string fields start at the defaults below, the
 * signing flags start false, and each setter stores the given value without checks, so setting
 * null replaces a default rather than restoring it.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.io.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a .deb made with jdeb from the step's parts. Paths may hold [[variables]]. The
 * defaults are jdeb's own, with the package name in place of the Maven artifact id.
 */
public class DebBuildStep extends SourceBuildStep {

	/**
	 * No default, yet the deb, installDir and changesOut defaults all refer to it as
	 * [[packageName]].
	 */
	private String packageName;
	/**
	 * Also unset by default, and used by the deb and changesOut patterns as [[version]].
	 */
	private String version;
	private String publisher;
	private String url;
	/**
	 * With packageName foo and version 1.2 this becomes foo_1.2_all. followed by the [[extension]]
	 * value.
	 */
	private String deb = "[[packageName]]_[[version]]_all.[[extension]]";
	/**
	 * Sits under [[baseDir]], whereas installDir starts from the fixed root /opt.
	 */
	private String controlDir = "[[baseDir]]/src/deb/control";
	private String installDir = "/opt/[[packageName]]";
	/**
	 * changesIn and changesSave share the same default path, so both name one CHANGES.txt under
	 * [[baseDir]] unless one is changed.
	 */
	private String changesIn = "[[baseDir]]/CHANGES.txt";
	/**
	 * Unlike the other changes paths it has no directory part; it differs from the deb default
	 * only in ending in .changes.
	 */
	private String changesOut = "[[packageName]]_[[version]]_all.changes";
	private String changesSave = "[[baseDir]]/CHANGES.txt";
	private String compression = "gzip";
	private String keyring;
	private String key;
	private String passphrase;
	/**
	 * Both signing flags default to false, and keyring, key and passphrase have no default.
	 */
	private boolean signPackage;
	private boolean signChanges;
	/**
	 * The defaults of compression, signCfgPrefix, signMethod, signRole, digest and the two tar
	 * modes are fixed strings with no [[variables]].
	 */
	private String signCfgPrefix = "jdeb.";
	private String signMethod = "debsig-verify";
	private String signRole = "origin";
	private String digest = "SHA256";
	private String tarLongFileMode = "gnu";
	private String tarBigNumberMode = "gnu";
	/**
	 * Starts as an empty list rather than null, so getParts can be appended to at once; setParts
	 * stores the caller's list itself, which may be null.
	 */
	private List<Part> parts = new ArrayList<>();

	public DebBuildStep() {
		super("deb");
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDeb() {
		return deb;
	}

	public void setDeb(String deb) {
		this.deb = deb;
	}

	public String getControlDir() {
		return controlDir;
	}

	public void setControlDir(String controlDir) {
		this.controlDir = controlDir;
	}

	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}

	public String getChangesIn() {
		return changesIn;
	}

	public void setChangesIn(String changesIn) {
		this.changesIn = changesIn;
	}

	public String getChangesOut() {
		return changesOut;
	}

	public void setChangesOut(String changesOut) {
		this.changesOut = changesOut;
	}

	public String getChangesSave() {
		return changesSave;
	}

	public void setChangesSave(String changesSave) {
		this.changesSave = changesSave;
	}

	public String getCompression() {
		return compression;
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	public String getKeyring() {
		return keyring;
	}

	public void setKeyring(String keyring) {
		this.keyring = keyring;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public boolean isSignPackage() {
		return signPackage;
	}

	public void setSignPackage(boolean signPackage) {
		this.signPackage = signPackage;
	}

	public boolean isSignChanges() {
		return signChanges;
	}

	public void setSignChanges(boolean signChanges) {
		this.signChanges = signChanges;
	}

	public String getSignCfgPrefix() {
		return signCfgPrefix;
	}

	public void setSignCfgPrefix(String signCfgPrefix) {
		this.signCfgPrefix = signCfgPrefix;
	}

	public String getSignMethod() {
		return signMethod;
	}

	public void setSignMethod(String signMethod) {
		this.signMethod = signMethod;
	}

	public String getSignRole() {
		return signRole;
	}

	public void setSignRole(String signRole) {
		this.signRole = signRole;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getTarLongFileMode() {
		return tarLongFileMode;
	}

	public void setTarLongFileMode(String tarLongFileMode) {
		this.tarLongFileMode = tarLongFileMode;
	}

	public String getTarBigNumberMode() {
		return tarBigNumberMode;
	}

	public void setTarBigNumberMode(String tarBigNumberMode) {
		this.tarBigNumberMode = tarBigNumberMode;
	}

	public List<Part> getParts() {
		return parts;
	}

	public void setParts(List<Part> parts) {
		this.parts = parts;
	}
}
