/*
 * Configuration bean for a "debianlive" build, extending VMBuildComponent with installer, preseed,
 * boot-image and login settings. The constructor swaps the inherited outputs for one directory
 * output limited to ISO files. resolveFiles combines the inherited file and installer lists with a
 * build context into a Files object.
 */
package com.sshtools.vmmake.debian;

import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Files;
import com.sshtools.vmmake.files.DirectoryOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianLiveComponent extends VMBuildComponent {

	final static Logger LOG = LoggerFactory.getLogger(DebianLiveComponent.class.getName());

	private boolean useBackports;
	private String installerDistribution;
	/**
	 * Start empty, not null, but setChrootPreseed and setBinaryPreseed replace the list with
	 * whatever the caller passes, including null.
	 */
	private List<String> chrootPreseed = new ArrayList<>();
	private List<String> binaryPreseed = new ArrayList<>();
	/**
	 * These flags are public as well as having accessors, so they can be changed without going
	 * through the setters. Root password and user account prompts default to on; the others
	 * default to off.
	 */
	public boolean askForRootPassword = true;

	public boolean askForUserAccount = true;
	public boolean permitRootSshPasswordLogin = false;
	public boolean autoInstallGrubIfOnlyOS = false;
	public boolean legacyNetDeviceNames = false;
	private String banner;
	private BinaryImage binaryImage;
	private String label;

	public boolean isPermitRootSshPasswordLogin() {
		return permitRootSshPasswordLogin;
	}

	public void setPermitRootSshPasswordLogin(boolean permitRootSshPasswordLogin) {
		this.permitRootSshPasswordLogin = permitRootSshPasswordLogin;
	}

	public boolean isLegacyNetDeviceNames() {
		return legacyNetDeviceNames;
	}

	public void setLegacyNetDeviceNames(boolean legacyNetDeviceNames) {
		this.legacyNetDeviceNames = legacyNetDeviceNames;
	}

	/**
	 * Clears whatever outputs the superclass set up, so this component reports only one output: a
	 * directory output whose include pattern is "*.iso".
	 */
	public DebianLiveComponent() {
		super("debianlive");
		getOutputs().clear();
		DirectoryOutput directoryOutput = new DirectoryOutput();
		directoryOutput.setInclude(Arrays.asList("*.iso"));
		getOutputs().add(directoryOutput);
	}

	public BinaryImage getBinaryImage() {
		return binaryImage;
	}

	public void setBinaryImage(BinaryImage binaryImage) {
		this.binaryImage = binaryImage;
	}

	public void setChrootPreseed(List<String> chrootPreseed) {
		this.chrootPreseed = chrootPreseed;
	}

	public void setBinaryPreseed(List<String> binaryPreseed) {
		this.binaryPreseed = binaryPreseed;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isAskForRootPassword() {
		return askForRootPassword;
	}

	public void setAskForRootPassword(boolean askForRootPassword) {
		this.askForRootPassword = askForRootPassword;
	}

	public boolean isAskForUserAccount() {
		return askForUserAccount;
	}

	public void setAskForUserAccount(boolean askForUserAccount) {
		this.askForUserAccount = askForUserAccount;
	}

	public boolean isAutoInstallGrubIfOnlyOS() {
		return autoInstallGrubIfOnlyOS;
	}

	public void setAutoInstallGrubIfOnlyOS(boolean autoInstallGrubIfOnlyOS) {
		this.autoInstallGrubIfOnlyOS = autoInstallGrubIfOnlyOS;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public boolean isUseBackports() {
		return useBackports;
	}

	public void setUseBackports(boolean useBackports) {
		this.useBackports = useBackports;
	}

	public String getInstallerDistribution() {
		return installerDistribution;
	}

	public void setInstallerDistribution(String installerDistribution) {
		this.installerDistribution = installerDistribution;
	}

	public List<String> getChrootPreseed() {
		return chrootPreseed;
	}

	public List<String> getBinaryPreseed() {
		return binaryPreseed;
	}

	/**
	 * Builds a new Files object on every call from the current getFiles() and getInstallers()
	 * lists and the given context.
	 */
	public Files resolveFiles(ComponentContext<? extends Component> ctx) {
		return new Files(getFiles(), getInstallers(), ctx);
	}

}
