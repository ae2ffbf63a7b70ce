/*
 * File system types a partition can use, including swap.
 */
package com.sshtools.vmmake;

public enum FsType {
	ext2, ext3, ext4, swap;
}
