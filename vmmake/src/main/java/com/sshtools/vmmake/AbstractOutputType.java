/*
 * Base for output handlers keyed by the output class they accept. After Spring builds each bean,
 * the bean adds itself to the output type registry, where AbstractComponentType looks it up by
 * class. Subclasses use processRename to build target file names from a rename pattern.
 */
package com.sshtools.vmmake;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;
import com.sshtools.vmmake.service.OutputTypeRegistry;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@org.springframework.stereotype.Component
public abstract class AbstractOutputType<O extends Output> implements
		OutputType<O> {

	@Autowired
	OutputTypeRegistry outputTypeRegistry;

	private Class<O> instanceClass;

	public AbstractOutputType(Class<O> instanceClass) {
		this.instanceClass = instanceClass;
	}

	@Override
	public Class<O> getInstanceClass() {
		return instanceClass;
	}

	@Override
	public String getId() {
		String sn = getInstanceClass().getSimpleName();
		// Lower-cases the first letter and drops the last six characters, so TarballOutput yields
		// tarball.
		return sn.substring(0, 1).toLowerCase()
				+ sn.substring(1, sn.length() - 6);
	}
	
	protected String processRename(O output, ComponentContext<?extends Component> ctx, String targetName) { 
		if (StringUtils.isNotBlank(output.getRenamePattern())) {
			String newTargetName = output.getRenamePattern();
			// Placeholders: %C is the root context name, %n the component name, %c this context's
			// name, %f the original target name and %x its extension.
			newTargetName = newTargetName.replace("%C",
					ctx.getRootContext().getName());
			newTargetName = newTargetName.replace("%n", ctx.getComponent().getName());
			newTargetName = newTargetName.replace("%c", ctx.getName());
			newTargetName = newTargetName.replace("%f", targetName);
			newTargetName = newTargetName.replace("%x",
					extractExtension(ctx, targetName));
			targetName = newTargetName;
		}
		return targetName;
	}

	protected String extractExtension(ComponentContext<? extends Component> ctx, String targetName) {
		
		String cext = null;
		if(ctx.getComponent() instanceof BootstrapVZComponent)  {
			BootstrapVZComponent comp = (BootstrapVZComponent)ctx.getComponent();
			Compression compress = comp.getTarget().getCompress();
			String fext = compress == null ? null : compress.toExtension();
			// For a BootstrapVZ target with compression, the compression suffix is split off
			// before the real extension is found, then appended back: with a gz suffix,
			// disk.qcow2.gz gives qcow2.gz.
			if(compress!=null && targetName.endsWith("." + fext)) {
				cext = targetName.substring(targetName.length() - fext.length());
				targetName = targetName.substring(0, targetName.length() - fext.length() - 1);
			}
		}
		
		String ext = FilenameUtils.getExtension(targetName);
		if(cext != null)
			ext += ("." + cext);
		
		return ext;
	}

	@Override
	public void tearDown(O output, ComponentContext<? extends Component> ctx) {
	}

	@PostConstruct
	private void postConstruct() {
		outputTypeRegistry.getTypes().add(this);
	}


}
