package com.sshtools.vmmake.source;

import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.io.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds from source: the parts are fetched into the workspace, then the steps run in order.
 */
public class SourceBuildComponent extends Component {

	private List<SourceBuildStep> steps = new ArrayList<>();
	private List<Part> parts = new ArrayList<>();

	public SourceBuildComponent() {
		super("source");
	}

	public List<SourceBuildStep> getSteps() {
		return steps;
	}

	public void setSteps(List<SourceBuildStep> steps) {
		this.steps = steps;
	}

	public List<Part> getParts() {
		return parts;
	}

	public void setParts(List<Part> parts) {
		this.parts = parts;
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}
}
