/*
 * Holds the settings of a VM build, many of them in fields inherited from BuildComponent, and
 * works out mirror addresses routed through a caching proxy. getProxyOrDefault picks the
 * component's own proxy or the root context's default. getProxiedBuildMirror and
 * getProxiedBootstrapMirror check that both a proxy and the matching mirror are set, then hand the
 * mirror to proxyAddress, which rewrites it as a path under the proxy. Each constructor appends
 * one default output and one default root partition after the superclass constructor returns.
 */
package com.sshtools.vmmake.debian;

import com.sshtools.vmmake.BuildComponent;
import com.sshtools.vmmake.Command;
import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Content;
import com.sshtools.vmmake.Files;
import com.sshtools.vmmake.FsType;
import com.sshtools.vmmake.InitSystem;
import com.sshtools.vmmake.Installers;
import com.sshtools.vmmake.NetType;
import com.sshtools.vmmake.Packages;
import com.sshtools.vmmake.Partition;
import com.sshtools.vmmake.ProxyMode;
import com.sshtools.vmmake.RootContext;
import com.sshtools.vmmake.Virtualisation;
import com.sshtools.vmmake.files.DirectoryOutput;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Common settings for a VM build. Field initialisers here run only after super(...) returns, so
 * any value a superclass constructor puts into these fields is replaced by the defaults below.
 */
public class VMBuildComponent extends BuildComponent {
	/**
	 * Used only as the source address for getProxiedBootstrapMirror; a blank value makes that
	 * method throw.
	 */
	private String bootstrapMirror;
	/**
	 * Used only as the source address for getProxiedBuildMirror; a blank value makes that method
	 * throw.
	 */
	private String buildMirror;
	/**
	 * Null or blank means the root context's default proxy is used. See getProxyOrDefault.
	 */
	private String proxy = null;
	private ProxyMode proxyMode = ProxyMode.auto;
	private boolean guestPackages = true;
	private List<String> kernels = new ArrayList<String>();
	private String bootsplash;
	private String adminUsername;
	private String adminPassword;
	private String rootPassword;
	private List<Content> content = new ArrayList<Content>();
	private boolean free = false;
	private boolean debug;
	private InitSystem initSystem;
	private String mirror;
	/**
	 * Each constructor adds the default root partition through getPartitions, so this list
	 * normally starts with one entry rather than empty.
	 */
	private List<Partition> partitions = new ArrayList<>();
	private String defaultLocale = "en_US";
	private Virtualisation virtualisation = Virtualisation.hardware;

	/**
	 * Every constructor adds a DirectoryOutput and a default 2 GiB ext4 "root" partition.
	 * setPartitions drops that default, while adding to getPartitions keeps it first.
	 */
	public VMBuildComponent(String name) {
		super(name);
		getOutputs().add(new DirectoryOutput());
		getPartitions().add(new Partition("root", FsType.ext4, null, Partition.Unit.GIB, 2L, false));
	}

	/**
	 * The superclass no-arg constructor runs implicitly, so no name is set here, unlike the other
	 * constructors.
	 */
	public VMBuildComponent() {
		getOutputs().add(new DirectoryOutput());
		getPartitions().add(new Partition("root", FsType.ext4, null, Partition.Unit.GIB, 2L, false));
	}

	public VMBuildComponent(String name, Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		// The recipe is handled entirely by the superclass before the default output and partition
		// are appended.
		super(name, recipe);
		getOutputs().add(new DirectoryOutput());
		getPartitions().add(new Partition("root", FsType.ext4, null, Partition.Unit.GIB, 2L, false));
	}

	public VMBuildComponent(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
		getOutputs().add(new DirectoryOutput());
		getPartitions().add(new Partition("root", FsType.ext4, null, Partition.Unit.GIB, 2L, false));
	}

	/**
	 * Adds no behaviour; it only delegates to the superclass.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
	}

	public ProxyMode getProxyMode() {
		return proxyMode;
	}

	/**
	 * files, net, distribution, installers, commands, hostname and bootCommands are inherited
	 * fields, not declared in this class.
	 */
	public Files getFiles() {
		return files;
	}

	public void setFiles(Files files) {
		this.files = files;
	}

	public void setProxyMode(ProxyMode proxyMode) {
		this.proxyMode = proxyMode;
	}

	public String getBootstrapMirror() {
		return bootstrapMirror;
	}

	public void setBootstrapMirror(String bootstrapMirror) {
		this.bootstrapMirror = bootstrapMirror;
	}

	public String getBuildMirror() {
		return buildMirror;
	}

	public void setBuildMirror(String buildMirror) {
		this.buildMirror = buildMirror;
	}

	public NetType getNet() {
		return net;
	}

	public String getDistribution() {
		return distribution;
	}

	public void setDistribution(String distribution) {
		this.distribution = distribution;
	}

	public void setNet(NetType net) {
		this.net = net;
	}

	public Installers getInstallers() {
		return installers;
	}

	public void setInstallers(Installers installers) {
		this.installers = installers;
	}

	public void setPackages(Packages packages) {
		this.packages = packages;
	}

	public Packages getPackages() {
		return packages;
	}

	public String getDefaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	public Map<Command, String> getCommands() {
		return commands;
	}

	public void setCommands(Map<Command, String> commands) {
		this.commands = commands;
	}

	public void setPartitions(List<Partition> partitions) {
		this.partitions = partitions;
	}

	/**
	 * Returns the live list, so callers that add partitions change this component directly.
	 */
	public List<Partition> getPartitions() {
		return partitions;
	}

	public String getProxy() {
		return proxy;
	}

	public static String getProxyOrDefault(ComponentContext<? extends VMBuildComponent> ctx) {
		// Takes the root context and the component from the context and applies the rule of the
		// two-argument form.
		return getProxyOrDefault(ctx.getRootContext(), ctx.getComponent());
	}

	/**
	 * Blank means null, empty or whitespace only. The field is read directly, so an override of
	 * getProxy does not change this result.
	 */
	public static String getProxyOrDefault(RootContext root, VMBuildComponent component) {
		if (StringUtils.isBlank(component.proxy)) {
			return root.getDefaultProxy();
		} else {
			return component.proxy;
		}
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public boolean isGuestPackages() {
		return guestPackages;
	}

	public void setGuestPackages(boolean guestPackages) {
		this.guestPackages = guestPackages;
	}

	public List<String> getBootCommands() {
		return bootCommands;
	}

	public void setBootCommands(List<String> bootCommands) {
		this.bootCommands = bootCommands;
	}

	public List<String> getKernels() {
		return kernels;
	}

	public void setKernels(List<String> kernels) {
		this.kernels = kernels;
	}

	public String getBootsplash() {
		return bootsplash;
	}

	public void setBootsplash(String bootsplash) {
		this.bootsplash = bootsplash;
	}

	public String getAdminUsername() {
		return adminUsername;
	}

	public void setAdminUsername(String adminUsername) {
		this.adminUsername = adminUsername;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getRootPassword() {
		return rootPassword;
	}

	public void setRootPassword(String rootPassword) {
		this.rootPassword = rootPassword;
	}

	public List<Content> getContent() {
		return content;
	}

	public void setContent(List<Content> content) {
		this.content = content;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public InitSystem getInitSystem() {
		return initSystem;
	}

	public void setInitSystem(InitSystem initSystem) {
		this.initSystem = initSystem;
	}

	public String getMirror() {
		return mirror;
	}

	public void setMirror(String mirror) {
		this.mirror = mirror;
	}

	public Virtualisation getVirtualisation() {
		return virtualisation;
	}

	public void setVirtualisation(Virtualisation virtualisation) {
		this.virtualisation = virtualisation;
	}

	/**
	 * Needs both a non-blank effective proxy and a non-blank build mirror. Otherwise it throws
	 * IllegalStateException.
	 */
	public String getProxiedBuildMirror(ComponentContext<? extends VMBuildComponent> ctx) {
		// The effective proxy is checked, so a blank component proxy still passes when the root
		// context supplies a default.
		if (StringUtils.isBlank(getProxyOrDefault(ctx))) {
			throw new IllegalStateException("Not proxied.");
		}
		if (StringUtils.isBlank(getBuildMirror())) {
			throw new IllegalStateException("Cannot be proxied.");
		}
		// Both preconditions hold here, so proxyAddress always receives a non-blank proxy and
		// mirror from this path.
		return proxyAddress(ctx, getBuildMirror());
	}

	/**
	 * Same rules as getProxiedBuildMirror, applied to the bootstrap mirror.
	 */
	public String getProxiedBootstrapMirror(ComponentContext<? extends VMBuildComponent> ctx) {
		if (StringUtils.isBlank(getProxyOrDefault(ctx))) {
			throw new IllegalStateException("Not proxied.");
		}
		if (StringUtils.isBlank(getBootstrapMirror())) {
			throw new IllegalStateException("Cannot be proxied.");
		}
		return proxyAddress(ctx, getBootstrapMirror());
	}

	/**
	 * A new file set from this component's files and installers, resolved against the given
	 * context.
	 */
	public Files resolveFiles(ComponentContext<? extends Component> ctx) {
		return new Files(getFiles(), getInstallers(), ctx);
	}

	/**
	 * Does not check the proxy itself; a blank effective proxy yields an address with an empty
	 * segment where the proxy would be. Callers are expected to validate first, as the getProxied
	 * methods do.
	 */
	protected String proxyAddress(ComponentContext<? extends VMBuildComponent> ctx, String addr) {
		try {
			// The URI constructor throws URISyntaxException on an address that is not a valid URI,
			// for example one with spaces.
			URI uri = new URI(addr);
			// The proxy is resolved again rather than passed in, so it always matches what
			// getProxyOrDefault returns at this moment.
			String p = VMBuildComponent.getProxyOrDefault(ctx);
			return uri.getScheme() + "://" + FilenameUtils.normalizeNoEndSeparator(p) + "/" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort())
					+ StringUtils.stripToEmpty(uri.getPath());
		} catch (URISyntaxException e) {
			// Wraps an unparsable mirror address as unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
