/*
 * Settings for a Maven build step, read by MavenBuildStepType when it builds the mvn command line.
 * They cover the phases to run, extra -D properties, whether tests run, which local repository to
 * use, an optional module list, the thread count, quiet mode and whether several modules share one
 * generated aggregate POM. Through JVMRequirement it also supplies the Java version bounds and
 * vendor used to choose JAVA_HOME. By default it uses the shared repository, aggregates modules,
 * skips tests and passes no -T flag.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.JVMRequirement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MavenBuildStep extends SourceBuildStep implements JVMRequirement {

	private String java;
	private JVM.Vendor javaVendor;
	private String maxJava;
	private String minJava;
	/**
	 * Appended after every option on the mvn command line; a null list fails there, because it is
	 * passed to addAll.
	 */
	private List<String> phases;
	/**
	 * Each entry becomes a -Dkey=value argument.
	 */
	private Map<String, String> properties = new HashMap<>();
	private boolean test;
	private MavenRepository repository = MavenRepository.share;
	/**
	 * Names are resolved against the parent workspace; null means modules are found by scanning
	 * for pom.xml.
	 */
	private List<String> modules;
	/**
	 * Only a value above zero adds "-T n".
	 */
	private int threads;
	private boolean quiet;
	private boolean aggregate = true;

	public MavenBuildStep() {
		super("maven");
	}

	public boolean isQuiet() {
		return quiet;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public List<String> getModules() {
		return modules;
	}

	public void setModules(List<String> modules) {
		this.modules = modules;
	}

	public MavenRepository getRepository() {
		return repository;
	}

	public void setRepository(MavenRepository repository) {
		this.repository = repository;
	}

	@Override
	public String getJava() {
		return java;
	}

	@Override
	public JVM.Vendor getJavaVendor() {
		return javaVendor;
	}

	@Override
	public String getMaxJava() {
		return maxJava;
	}

	@Override
	public String getMinJava() {
		return minJava;
	}

	public List<String> getPhases() {
		return phases;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public boolean isTest() {
		return test;
	}

	public void setJava(String java) {
		this.java = java;
	}

	public void setJavaVendor(JVM.Vendor javaVendor) {
		this.javaVendor = javaVendor;
	}

	public void setMaxJava(String maxJava) {
		this.maxJava = maxJava;
	}

	public void setMinJava(String minJava) {
		this.minJava = minJava;
	}

	public void setPhases(List<String> phases) {
		this.phases = phases;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public boolean isAggregate() {
		return aggregate;
	}


	public void setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
	}
}
