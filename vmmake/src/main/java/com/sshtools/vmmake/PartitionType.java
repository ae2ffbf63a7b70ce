/*
 * Partition table kinds: none, GPT or MS-DOS.
 */
package com.sshtools.vmmake;

public enum PartitionType {
	none, gpt, msdos;
}
