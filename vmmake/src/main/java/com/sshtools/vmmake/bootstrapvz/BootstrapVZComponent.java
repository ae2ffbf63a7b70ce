package com.sshtools.vmmake.bootstrapvz;

import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Files;
import com.sshtools.vmmake.PartitionType;
import com.sshtools.vmmake.debian.VMBuildComponent;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bootstrap-vz build component. With no target set, prepare, build and output each log a message
 * and return without doing anything.
 */
public class BootstrapVZComponent extends VMBuildComponent {

	final static Logger LOG = LoggerFactory.getLogger(BootstrapVZComponent.class.getName());

	private BootstrapVZTarget target;
	private PartitionType partitionType = null;
	private String username = null;
	/**
	 * Only the exact, case-sensitive string "true" turns this on. It is passed to bootstrap-vz
	 * only when debug is also enabled.
	 */
	private boolean pauseOnError = "true".equals(System.getProperty("bootstrapvz.pauseOnError"));
	/**
	 * Either a local directory that is copied, or a git URL that is cloned. The last path segment
	 * without its extension names the engine directory, so ".../bootstrap-vz.git" gives
	 * "bootstrap-vz".
	 */
	private String source = "https://github.com/example-user/bootstrap-vz.git";
	private int retries = 5;
	private boolean recovery = true;
	private boolean show = false;
	private int bootMenuTimout = 0;

	/**
	 * Constructor.
	 */
	public BootstrapVZComponent() {
		this("bootstrapvz");
	}

	/**
	 * Constructor.
	 * 
	 * @param name name
	 */
	public BootstrapVZComponent(String name) {
		super(name);
	}

	/**
	 * Constructor.
	 * 
	 * @param recipe  recipe
	 * @throws IllegalAccessException    on error
	 * @throws InvocationTargetException on error
	 */
	public BootstrapVZComponent(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
	}

	/**
	 * Constructor.
	 * 
	 * @param name   name
	 * @param recipe recipe
	 * @throws IllegalAccessException    on error
	 * @throws InvocationTargetException on error
	 */
	public BootstrapVZComponent(String name, Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(name, recipe);
	}

	/**
	 * @return the recovery
	 */
	public boolean isRecovery() {
		return recovery;
	}

	/**
	 * @param recovery the recovery to set
	 */
	public void setRecovery(boolean recovery) {
		this.recovery = recovery;
	}

	/**
	 * @return the bootMenuTimout
	 */
	public int getBootMenuTimout() {
		return bootMenuTimout;
	}

	/**
	 * @param bootMenuTimout the bootMenuTimout to set
	 */
	public void setBootMenuTimout(int bootMenuTimout) {
		this.bootMenuTimout = bootMenuTimout;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	/**
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * @param retries the retries to set
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the target
	 */
	public BootstrapVZTarget getTarget() {
		return target;
	}

	/**
	 * @param target the target to set
	 */
	public void setTarget(BootstrapVZTarget target) {
		this.target = target;
	}

	/**
	 * @return the partitionType
	 */
	public PartitionType getPartitionType() {
		return partitionType;
	}

	/**
	 * @param partitionType the partitionType to set
	 */
	public void setPartitionType(PartitionType partitionType) {
		this.partitionType = partitionType;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the pauseOnError
	 */
	public boolean isPauseOnError() {
		return pauseOnError;
	}

	/**
	 * @param pauseOnError the pauseOnError to set
	 */
	public void setPauseOnError(boolean pauseOnError) {
		this.pauseOnError = pauseOnError;
	}

	/**
	 * The file set is built from this component's files and installers, resolved against the given
	 * context.
	 */
	@Override
	public Files resolveFiles(ComponentContext<? extends Component> ctx) {
		return new Files(getFiles(), getInstallers(), ctx);
	}
}
