package com.sshtools.vmmake.bootstrapvz;

import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.Compression;
import com.sshtools.vmmake.PartitionType;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for bootstrap-vz targets. Its getName() selects the target type from the registry for init,
 * manifest writing and post-processing.
 */
public abstract class BootstrapVZTarget extends Component {

	final static Logger LOG = LoggerFactory.getLogger(BootstrapVZTarget.class.getName());

	protected BootstrapVZComponent component;
	private Compression compress;
	private boolean portable = false;
	/**
	 * Null means no backing has been chosen.
	 */
	private Backing backing = null;
	/**
	 * Defaults from the bootstrapvz.prebootstrapped system property. Unlike pauseOnError, the
	 * comparison with "true" ignores case.
	 */
	private boolean prebootstrapped = "true".equalsIgnoreCase(System.getProperty("bootstrapvz.prebootstrapped"));
	private PartitionType partitionType;

	/**
	 * Constructor.
	 */
	public BootstrapVZTarget() {
		// Every constructor sets msdos as the partition type. In the recipe constructors this
		// happens after super(recipe) has run.
		setPartitionType(PartitionType.msdos);
	}

	/**
	 * Constructor.
	 * 
	 * @param recipe recipe
	 * @throws IllegalAccessException    on error
	 * @throws InvocationTargetException on error
	 */
	public BootstrapVZTarget(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
		setPartitionType(PartitionType.msdos);
	}

	/**
	 * Constructor.
	 *
	 * @param name   name
	 * @param recipe recipe
	 * @throws IllegalAccessException    on error
	 * @throws InvocationTargetException on error
	 */
	public BootstrapVZTarget(String name, Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(name, recipe);
		setPartitionType(PartitionType.msdos);
	}

	/**
	 * Constructor.
	 * 
	 * @param name name
	 */
	public BootstrapVZTarget(String name) {
		super(name);
		setPartitionType(PartitionType.msdos);
	}

	/**
	 * @return the partitionType
	 */
	public PartitionType getPartitionType() {
		return partitionType;
	}

	public Compression getCompress() {
		return compress;
	}

	public void setCompress(Compression compress) {
		this.compress = compress;
	}

	/**
	 * @param partitionType the partitionType to set
	 */
	public void setPartitionType(PartitionType partitionType) {
		this.partitionType = partitionType;
	}

	/**
	 * @return the portable
	 */
	public boolean isPortable() {
		return portable;
	}

	/**
	 * @param portable the portable to set
	 */
	public void setPortable(boolean portable) {
		this.portable = portable;
	}

	/**
	 * @return the backing
	 */
	public Backing getBacking() {
		return backing;
	}

	/**
	 * @param backing the backing to set
	 */
	public void setBacking(Backing backing) {
		this.backing = backing;
	}

	public boolean isPrebootstrapped() {
		return prebootstrapped;
	}

	public void setPrebootstrapped(boolean prebootstrapped) {
		this.prebootstrapped = prebootstrapped;
	}
}
