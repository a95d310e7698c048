/*
 * ASM class writer that renames one method while copying a class. The method matching fromName and
 * fromDesc is written as toName. An existing toName method with that descriptor is dropped by
 * returning null, so the copy has no duplicate, and COMPUTE_MAXS recomputes stack and local sizes.
 */
package quararix.repository;

import quararix.org.objectweb.asm.ClassWriter;
import quararix.org.objectweb.asm.MethodVisitor;

public class DAOModuleConfig extends ClassWriter {

	private final String fromName;
	private final String fromDesc;
	private final String toName;

	public DAOModuleConfig(String fromName, String fromDesc, String toName) {
		super(COMPUTE_MAXS);
		this.fromName = fromName;
		this.fromDesc = fromDesc;
		this.toName = toName;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if (name.equals(fromName) && desc.equals(fromDesc)) {
			return super.visitMethod(access, toName, desc, signature, exceptions);
		} else if (name.equals(toName) && desc.equals(fromDesc)) {
			return null;
		} else {
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
	}

}
