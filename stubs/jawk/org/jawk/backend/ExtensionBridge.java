/*
 * Part of the org.jawk adapter (stands in for the customised Jawk the collector was written
 * against): shows a collector extension to the served interpreter (org.sentrysoftware:jawk).
 */
package org.jawk.backend;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jawk.ext.JawkExtension;
import org.jawk.jrt.AssocArray;
import org.jawk.jrt.JRT;
import org.jawk.jrt.VariableManager;
import org.jawk.util.AwkSettings;

/**
 * One bridge per extension and run. One extension object serves every run of every script and
 * keeps the settings of its last init, so each call re-inits it with the settings of its own run
 * while holding its lock: runs that overlap never see each other's settings.
 */
final class ExtensionBridge implements org.sentrysoftware.jawk.ext.JawkExtension {

	private final JawkExtension extension;
	private VariableManager vm;
	private JRT jrt;
	private AwkSettings settings;

	private ExtensionBridge(JawkExtension extension) {
		this.extension = extension;
	}

	/** Fresh bridges, one per extension object, under the same keywords. */
	static Map<String, org.sentrysoftware.jawk.ext.JawkExtension> bridge(Map<String, JawkExtension> extensions) {
		Map<JawkExtension, ExtensionBridge> bridges = new IdentityHashMap<>();
		Map<String, org.sentrysoftware.jawk.ext.JawkExtension> byKeyword = new HashMap<>();
		for (Map.Entry<String, JawkExtension> entry : extensions.entrySet()) {
			byKeyword.put(entry.getKey(), bridges.computeIfAbsent(entry.getValue(), ExtensionBridge::new));
		}
		return byKeyword;
	}

	@Override
	public void init(org.sentrysoftware.jawk.jrt.VariableManager vm, org.sentrysoftware.jawk.jrt.JRT jrt,
			org.sentrysoftware.jawk.util.AwkSettings settings) {
		this.vm = new VariableManager(vm);
		this.jrt = new JRT(jrt);
		// Scripts run only through CompiledProgram, which hands the interpreter the adapter's settings
		this.settings = (AwkSettings) settings;
	}

	@Override
	public String getExtensionName() {
		return extension.getExtensionName();
	}

	@Override
	public String[] extensionKeywords() {
		return extension.extensionKeywords();
	}

	@Override
	public int[] getAssocArrayParameterPositions(String extensionKeyword, int numArgs) {
		return extension.getAssocArrayParameterPositions(extensionKeyword, numArgs);
	}

	@Override
	public Object invoke(String keyword, Object[] args) {
		Object[] adapted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			adapted[i] = args[i] instanceof org.sentrysoftware.jawk.jrt.AssocArray
					? new AssocArray((org.sentrysoftware.jawk.jrt.AssocArray) args[i])
					: args[i];
		}
		synchronized (extension) {
			extension.init(vm, jrt, settings);
			return extension.invoke(keyword, adapted);
		}
	}
}
