/*
 * Disk partition of a VM build component, with a file system type, mount point, size and unit, and
 * a bootable flag. The three-argument constructor gives ext3, MiB and not bootable. The
 * no-argument constructor also leaves name and mount null and size zero.
 */
package com.sshtools.vmmake;

import com.sshtools.vmmake.debian.VMBuildComponent;

public class Partition extends AbstractArtifact<VMBuildComponent> {

	public enum Unit {
		B, KIB, MIB, GIB, PC, PC_OF_MEM;

		public String asArg() {
			return name().replace("I", "i");
		}
	}

	private FsType type;
	private String mount;
	private Unit sizeUnit;
	private long size;
	private boolean bootable;

	public Partition() {
		this(null, null, 0L);
	}

	public Partition(String name, String mount, long size) {
		this(name, FsType.ext3, mount, Unit.MIB, size, false);
	}

	public Partition(String name, FsType type, String mount, Unit sizeUnit, long size, boolean bootable) {
		super(name);
		this.type = type;
		this.mount = mount;
		this.sizeUnit = sizeUnit;
		this.size = size;
		this.bootable = bootable;
	}

	public FsType getType() {
		return type;
	}

	public void setType(FsType type) {
		this.type = type;
	}

	public String getMount() {
		return mount;
	}

	public void setMount(String mount) {
		this.mount = mount;
	}

	public Unit getSizeUnit() {
		return sizeUnit;
	}

	public void setSizeUnit(Unit sizeUnit) {
		this.sizeUnit = sizeUnit;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isBootable() {
		return bootable;
	}

	public void setBootable(boolean bootable) {
		this.bootable = bootable;
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

}
