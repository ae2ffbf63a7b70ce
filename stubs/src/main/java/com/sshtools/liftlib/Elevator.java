/*
 * Stand-in for the maker's com.sshtools.liftlib.Elevator, written from its callers in vmmake. It
 * only carries the password that sudo is given; sudo itself decides how long it stays authorised.
 */
package com.sshtools.liftlib;

public class Elevator {

	public enum ReauthorizationPolicy {
		NEVER
	}

	public static class ElevatorBuilder {
		private String password;

		public ElevatorBuilder withPasswordString(String password) {
			this.password = password;
			return this;
		}

		public ElevatorBuilder withReauthorizationPolicy(ReauthorizationPolicy policy) {
			return this;
		}

		public Elevator build() {
			return new Elevator(password);
		}
	}

	private final String password;

	private Elevator(String password) {
		this.password = password;
	}

	/**
	 * The password handed to sudo, or null to let sudo run only without one.
	 */
	public String getPassword() {
		return password;
	}
}
