package com.sshtools.vmmake;

/**
 * The context of one run, under the root context. It carries the phase being run and the project
 * it is being run on.
 */
public class ExecutionContext extends AbstractContext<RootContext> {

	private Phase phase;
	private Project project;

	public ExecutionContext(RootContext root) {
		super(root);
	}

	public Phase getPhase() {
		return phase;
	}

	public void setPhase(Phase phase) {
		this.phase = phase;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
