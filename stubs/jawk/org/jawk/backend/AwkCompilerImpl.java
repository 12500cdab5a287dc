/*
 * Stands in for org.jawk.backend.AwkCompilerImpl of the customised Jawk the collector was written
 * against (no registry serves it): compiles an AWK script into a class of its own. Parsing and
 * running are done by the served interpreter (org.sentrysoftware:jawk); this adapter adds the
 * compile-time check of extension calls (JawkExtension.validateArguments).
 */
package org.jawk.backend;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jawk.ext.JawkExtension;
import org.sentrysoftware.jawk.frontend.AwkParser;
import org.sentrysoftware.jawk.frontend.AwkSyntaxTree;
import org.sentrysoftware.jawk.intermediate.AwkTuples;
import org.sentrysoftware.jawk.util.ScriptSource;

public class AwkCompilerImpl {

	/** The AWK subscript separator that joins the parts of arr[a, b]. */
	public static final String SUBSEP = "\u001c";

	private final Map<String, JawkExtension> baseExtensions;

	/**
	 * @param baseExtensions extensions every script sees, by keyword
	 */
	public AwkCompilerImpl(Map<String, JawkExtension> baseExtensions) {
		this.baseExtensions = new HashMap<>(baseExtensions);
	}

	/**
	 * @param extensions extensions of this script only, by keyword; they win over base extensions
	 *                   of the same keyword
	 * @return a new class, built through its public no-argument constructor, per call
	 * @throws Exception on a syntax error or an extension call that its extension rejects
	 */
	public Class<? extends IAwkScript> compile(String className, String script, Map<String, JawkExtension> extensions)
			throws Exception {
		Map<String, JawkExtension> all = new HashMap<>(baseExtensions);
		all.putAll(extensions);

		// The steps of org.sentrysoftware.jawk.Awk.invoke, without running
		AwkParser parser = new AwkParser(false, false, ExtensionBridge.bridge(all));
		AwkSyntaxTree ast = parser.parse(Collections.singletonList(
				new ScriptSource(className, new StringReader(script), false)));
		AwkTuples tuples = new AwkTuples();
		if (ast != null) {
			ast.semanticAnalysis();
			ast.semanticAnalysis();
			ast.populateTuples(tuples);
			tuples.postProcess();
			parser.populateGlobalVariableNameToOffsetMappings(tuples);
			validateExtensionCalls(ast, all);
		}
		return ScriptClassLoader.define(className, new CompiledProgram(className, tuples, all));
	}

	/**
	 * Hands every extension call of the syntax tree to its extension's validateArguments. The served
	 * parser keeps the tree's nodes private, so they are read by reflection.
	 */
	private static void validateExtensionCalls(AwkSyntaxTree root, Map<String, JawkExtension> extensions)
			throws ReflectiveOperationException {
		Class<?> node = Class.forName(AwkParser.class.getName() + "$AST");
		Class<?> extensionCall = Class.forName(AwkParser.class.getName() + "$Extension_AST");
		Field keywordField = accessible(extensionCall, "extension_keyword");
		Field[] children = { accessible(node, "ast1"), accessible(node, "ast2"), accessible(node, "ast3"),
				accessible(node, "ast4") };

		Deque<Object> pending = new ArrayDeque<>();
		pending.push(root);
		while (!pending.isEmpty()) {
			Object current = pending.pop();
			if (extensionCall.isInstance(current)) {
				String keyword = (String) keywordField.get(current);
				List<Object> args = new ArrayList<>();
				// The arguments are a chain of parameter-list nodes: ast1 the argument, ast2 the rest
				for (Object list = children[0].get(current); list != null; list = children[1].get(list)) {
					args.add(literal(children[0].get(list)));
				}
				extensions.get(keyword).validateArguments(keyword, args.toArray());
			}
			for (Field child : children) {
				Object value = child.get(current);
				if (value != null) {
					pending.push(value);
				}
			}
		}
	}

	/** A String or Double for a literal, else an AwkExpression. */
	private static Object literal(Object argument) throws ReflectiveOperationException {
		String type = argument.getClass().getSimpleName();
		switch (type) {
		case "String_AST":
			return accessible(argument.getClass(), "S").get(argument);
		case "Integer_AST":
			return ((Number) accessible(argument.getClass(), "I").get(argument)).doubleValue();
		case "Double_AST":
			return ((Number) accessible(argument.getClass(), "D").get(argument)).doubleValue();
		default:
			return new AwkExpression(argument.toString());
		}
	}

	private static Field accessible(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
