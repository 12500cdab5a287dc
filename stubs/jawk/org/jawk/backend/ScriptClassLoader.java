/*
 * Part of the org.jawk adapter (stands in for the customised Jawk the collector was written
 * against): defines one class per compiled script, as the collector builds scripts through a
 * no-argument constructor.
 */
package org.jawk.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Holds one program and defines its class: a public subclass of AwkScript with a public no-argument constructor. */
final class ScriptClassLoader extends ClassLoader {

	final CompiledProgram program;

	private ScriptClassLoader(CompiledProgram program) {
		super(AwkScript.class.getClassLoader());
		this.program = program;
	}

	static Class<? extends IAwkScript> define(String className, CompiledProgram program) throws IOException {
		// Any character a class name cannot hold becomes '_'
		StringBuilder name = new StringBuilder();
		for (char c : className.toCharArray()) {
			name.append(name.length() == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_')
					: (Character.isJavaIdentifierPart(c) ? c : '_'));
		}
		byte[] bytes = classFile(name.toString(), AwkScript.class.getName().replace('.', '/'));
		ScriptClassLoader loader = new ScriptClassLoader(program);
		return loader.defineClass(name.toString(), bytes, 0, bytes.length).asSubclass(IAwkScript.class);
	}

	/** A class file whose only member is a constructor calling the superclass's no-argument constructor. */
	private static byte[] classFile(String internalName, String superName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0xCAFEBABE);
		out.writeShort(0);
		out.writeShort(52); // Java 8 format: straight-line code needs no stack map
		out.writeShort(10); // constant pool entries 1..9
		utf8(out, internalName); // 1
		out.writeByte(7); out.writeShort(1); // 2: this class
		utf8(out, superName); // 3
		out.writeByte(7); out.writeShort(3); // 4: super class
		utf8(out, "<init>"); // 5
		utf8(out, "()V"); // 6
		out.writeByte(12); out.writeShort(5); out.writeShort(6); // 7: name and type
		out.writeByte(10); out.writeShort(4); out.writeShort(7); // 8: super constructor
		utf8(out, "Code"); // 9
		out.writeShort(0x0021); // public super
		out.writeShort(2);
		out.writeShort(4);
		out.writeShort(0); // interfaces
		out.writeShort(0); // fields
		out.writeShort(1); // methods
		out.writeShort(0x0001); // public <init>()V
		out.writeShort(5);
		out.writeShort(6);
		out.writeShort(1);
		out.writeShort(9); // Code attribute
		out.writeInt(17);
		out.writeShort(1); // max stack
		out.writeShort(1); // max locals
		out.writeInt(5);
		out.write(new byte[] { 0x2a, (byte) 0xb7, 0x00, 0x08, (byte) 0xb1 }); // aload_0; invokespecial #8; return
		out.writeShort(0); // exception table
		out.writeShort(0); // code attributes
		out.writeShort(0); // class attributes
		return bytes.toByteArray();
	}

	private static void utf8(DataOutputStream out, String value) throws IOException {
		out.writeByte(1);
		out.writeUTF(value);
	}
}
