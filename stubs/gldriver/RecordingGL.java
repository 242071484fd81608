package gldriver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.x driver, which is not rebuilt here: a GL10 that draws
 * nothing, records each call with its arguments and hands out texture names from glGenTextures.
 */
public class RecordingGL implements InvocationHandler {
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	/** Each call in order: its name, then its arguments. */
	public final List<Object[]> calls = new ArrayList<Object[]>();
	private int nextTexture = 1;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		Object[] call = new Object[args == null ? 1 : args.length + 1];
		call[0] = method.getName();
		if (args != null) {
			System.arraycopy(args, 0, call, 1, args.length);
		}
		calls.add(call);
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				// Names count up from 1 here; a real driver may return any unused nonzero names.
				names[(Integer) args[2] + i] = nextTexture++;
			}
		}
		return null;
	}

	/** The arguments of each recorded call of that name, in order. */
	public List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls) {
			if (call[0].equals(name)) {
				found.add(java.util.Arrays.copyOfRange(call, 1, call.length));
			}
		}
		return found;
	}
}
