/*
 * Reads an R script line by line and uses Javassist to build a Java class whose methods forward
 * calls to the R functions declared in the script. parseWithExceptions creates the class. For each
 * line that matches FUNCTION, recognizeFunction adds a method whose body builds an R call string
 * and passes it to the wrapper's eval. endClassDefinition stores the whole script as a field, adds
 * a constructor that evaluates it, and writes and loads the class. The init methods also create an
 * instance.
 */
package org.dorvatix.libe.javawrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class FunctionJavaWrapper {

	/**
	 * When the superclass has a method with the same name and parameter count, its parameter types
	 * are reused so the generated method implements it. Otherwise a parameter with a default value
	 * becomes String and one without becomes Object.
	 */
	private CtClass[] createParamsArray (final CtMethod mSuperClass, final String [] args, final String [] defaultValues) throws NotFoundException {
		final ClassPool cp = ClassPool.getDefault ();
		if (mSuperClass != null) {
			return mSuperClass.getParameterTypes ();
		}
		final CtClass objectClass = cp.get (Object.class.getName ());
		final CtClass stringClass = cp.get (String.class.getName ());

		// Splitting an empty argument list gives one empty string, so that case counts as zero
		// parameters; "a, b" splits into two.
		final int length = ("".equals (args [0]) || args [0] == null) ? 0 : args.length;
		final CtClass [] params = new CtClass [length];
		for (int i = 0 ; i < length ; i++) {
			if (defaultValues [i] != null)
				params [i] = stringClass;
			else
				params [i] = objectClass;
		}
		return params;
	}

	/**
	 * Only an interface argument is attached as a supertype. A class argument is used only to look
	 * up matching methods. Every instance gets a wrapper field built with wrapperImpl's
	 * no-argument constructor.
	 */
	private <T> CtClass defineClass (final Class<T> superclass, final String classname, final Class<? extends RWrapper> wrapperImpl)
			throws CannotCompileException, NotFoundException {
		final ClassPool cp = ClassPool.getDefault ();
		final CtClass ctClass = cp.makeClass (classname);
		if (superclass.isInterface ())
			ctClass.addInterface (cp.get (superclass.getName ()));
		ctClass.setModifiers (Modifier.PUBLIC);

		final CtField wrapperField = new CtField (cp.get (RWrapper.class.getName ()), "wrapper", ctClass);
		ctClass.addField (wrapperField, "new " + wrapperImpl.getName () + " ();");
		return ctClass;

	}

	/**
	 * The method is created without a body, and recognizeFunction sets it right after. The return
	 * type is Object unless findBestCandidate finds a superclass method.
	 */
	private <T> CtMethod defineFunction (final CtClass clazz, final Class<T> superclass, final String functionName, final String [] args,
			final String [] defaultValues) throws NotFoundException, CannotCompileException {
		final ClassPool cp = ClassPool.getDefault ();

		final CtMethod mSuperClass = findBestCandidate (cp.get (superclass.getName ()), functionName, args);

		final CtClass [] params = createParamsArray (mSuperClass, args, defaultValues);

		final CtClass returnType = (mSuperClass == null ? cp.get (Object.class.getName ()) : mSuperClass.getReturnType ());
		final CtMethod method = new CtMethod (returnType, functionName, params, clazz);
		clazz.addMethod (method);

		return method;
	}

	@SuppressWarnings ("unchecked")
	private <T> Class<T> endClassDefinition (final CtClass clazz, final String content) throws IOException, CannotCompileException,
			NotFoundException {
		final CtField scriptField = new CtField (ClassPool.getDefault ().get ("java.lang.String"), "scriptContent", clazz);
		// Backslashes are escaped first so the backslashes added for newlines and quotes are not
		// doubled again. The result is a valid Java string literal for the Javassist compiler.
		clazz.addField (scriptField, "\"" + content.replace ("\\", "\\\\").replace ("\n", "\\n").replace ("\"", "\\\"") + "\"");

		final CtConstructor ctConstructor = new CtConstructor (new CtClass [0], clazz);
		clazz.addConstructor (ctConstructor);

		// Each new instance first evaluates the full script, so the R functions exist before any
		// generated method calls them.
		ctConstructor.setBody ("{" + RWrapperConf.class.getName () + " rwc = this.wrapper.initLocalInstance ();"
				+ "wrapper.eval (rwc, scriptContent);}");

		// The abstract flag is cleared so newInstance can create the class instead of throwing
		// InstantiationException.
		clazz.setModifiers (clazz.getModifiers () & ~Modifier.ABSTRACT);
		// The class file is written under a bin directory relative to the working directory, then
		// the class is loaded.
		clazz.writeFile ("bin");
		return (Class<T>) clazz.toClass ();

	}

	/**
	 * Returns the last match among superclass's public methods, inherited ones included, with the
	 * same name and parameter count, or null when none matches.
	 */
	private CtMethod findBestCandidate (final CtClass superclass, final String functionName, final String [] args)
			throws NotFoundException {
		CtMethod candidate = null;
		final int length = ("".equals (args [0]) || args [0] == null) ? 0 : args.length;
		for (final CtMethod current : superclass.getMethods ()) {
			if (current.getParameterTypes ().length == length) {
				if (functionName.equals (current.getName ())) {
					candidate = current;
				}
			}

		}
		return candidate;
	}

	// Turns the file name into a class name: each dot is dropped and the following letter upper-cased,
	// then the first letter is upper-cased.
	private String findFileName (final File file) {
		String fileName = file.getName ();
		while (fileName.indexOf ('.') != -1) {
			// Example: "myfile.script" becomes "myfileScript", and the step below turns it into
			// "MyfileScript".
			fileName = fileName.substring (0, fileName.indexOf ('.'))
					+ fileName.substring (fileName.indexOf ('.') + 1, fileName.indexOf ('.') + 2).toUpperCase ()
					+ fileName.substring (fileName.indexOf ('.') + 2);
		}
		if (fileName.length () > 1)
			fileName = fileName.substring (0, 1).toUpperCase () + fileName.substring (1);
		else
			fileName = fileName.substring (0, 1).toUpperCase ();

		return fileName;

	}

	public Object init (final File rFile) throws FileNotFoundException, IOException, WrapException {
		return init (rFile, Object.class);
	}

	public <T> T init (final File rFile, final Class<T> superclass) throws FileNotFoundException, IOException, WrapException {
		return init (rFile, superclass, FunctionJavaWrapper.DEFAULT_INVOKE_IMPL);
	}

	/**
	 * Instantiating the class runs its constructor, which starts or reuses the R session and
	 * evaluates the script. Reflection failures are wrapped in WrapException.
	 */
	public <T> T init (final File rFile, final Class<T> superclass, final Class<? extends RWrapper> wrapperImpl) throws FileNotFoundException,
			IOException, WrapException {
		try {
			return parse (findFileName (rFile), new FileReader (rFile), superclass, wrapperImpl).newInstance ();
		} catch (final InstantiationException e) {
			throw new WrapException (e);
		} catch (final IllegalAccessException e) {
			throw new WrapException (e);
		}
	}

	public Class<?> parse (final File rFile) throws FileNotFoundException, IOException, WrapException {
		return parse (rFile, Object.class);
	}

	public <T> Class<T> parse (final File rFile, final Class<T> superclass) throws FileNotFoundException, IOException, WrapException {
		return parse (findFileName (rFile), new FileReader (rFile), superclass);
	}

	public <T> Class<T> parse (final File rFile, final Class<T> superclass, final Class<? extends RWrapper> wrapperImpl)
			throws FileNotFoundException, IOException, WrapException {
		return parse (findFileName (rFile), new FileReader (rFile), superclass, wrapperImpl);
	}

	private <T> Class<T> parse (final String name, final Reader r, final Class<T> superclass) throws FileNotFoundException, IOException,
			WrapException {
		return parse (name, r, superclass, FunctionJavaWrapper.DEFAULT_INVOKE_IMPL);
	}

	private <T> Class<T> parse (final String name, final Reader r, final Class<T> superclass, final Class<? extends RWrapper> wrapperImpl)
			throws FileNotFoundException, IOException, WrapException {
		// The reader is closed whether parsing succeeds or fails, and Javassist exceptions are
		// wrapped in WrapException.
		try (r) {
			return parseWithExceptions (name, r, superclass, wrapperImpl);
		} catch (final CannotCompileException e) {
			throw new WrapException (e);
		} catch (final NotFoundException e) {
			throw new WrapException (e);
		}
	}

	private <T> Class<T> parseWithExceptions (final String name, final Reader r, final Class<T> superclass,
			final Class<? extends RWrapper> wrapperImpl) throws FileNotFoundException, IOException, CannotCompileException, NotFoundException {
		final BufferedReader br = new BufferedReader (r);
		String line = null;

		final StringBuffer content = new StringBuffer ();
		// Example: IMyFile with the name MyfileScript gives
		// org.dorvatix.libe.javawrapper.generated.MyfileScriptImpl.
		final Class<?> packageOwner = superclass.isInterface () ? superclass : FunctionJavaWrapper.class;
		final String className = packageOwner.getPackage ().getName () + ".generated." + name + "Impl";

		final CtClass clazz = defineClass (superclass, className, wrapperImpl);

		// Each line is matched on its own, so a function header must fit on one line. Every line,
		// whether it matches or not, is kept in the script content.
		while ((line = br.readLine ()) != null) {
			content.append (line + "\n");
			final Pattern pFunction = Pattern.compile (FunctionJavaWrapper.FUNCTION, 0);
			final Matcher mFunction = pFunction.matcher (line);

			if (mFunction.find ()) {
				recognizeFunction (mFunction, clazz, superclass);
			}
		}
		return endClassDefinition (clazz, content.toString ());

	}

	/**
	 * Group 1 of FUNCTION is the function name and group 2 the whole argument list.
	 */
	private <T> void recognizeFunction (final Matcher mFunction, final CtClass clazz, final Class<T> superclass)
			throws CannotCompileException, NotFoundException {
		final String functionName = mFunction.group (1);
		final String [] args = mFunction.group (2).split (",");
		final int length = ("".equals (args [0]) || args [0] == null) ? 0 : args.length;
		final String [] defaultValues = new String [length];
		String defaultValuesS = "";
		String argList = "";

		for (int i = 0; i < length; i++) {
			// argList is Java source that concatenates each parameter into the R call. For two
			// arguments it is " + $1 + ", " + $2 + ".
			argList += "\" + $" + (i + 1) + " + \"";
			if (i + 1 < length)
				argList += ", ";
			if (args [i].indexOf ('=') != -1) {
				// Group 2 of DEFAULT_VALUE reduces a default written as = "x" to x. The name part
				// before = stays in args.
				defaultValues [i] = args [i].substring (args [i].indexOf ('='));
				final Pattern pDefaultValue = Pattern.compile (FunctionJavaWrapper.DEFAULT_VALUE, 0);
				final Matcher mDefaultValue = pDefaultValue.matcher (defaultValues [i]);
				if (mDefaultValue.find ()) {
					defaultValues [i] = mDefaultValue.group (2);
				}
				args [i] = args [i].substring (0, args [i].indexOf ('='));
			}
		}

		final CtMethod method = defineFunction (clazz, superclass, functionName, args, defaultValues);

		for (int i = 0; i < length; i++) {
			if (defaultValues [i] != null) {
				// A null argument is replaced by its default before the call string is built. Only
				// backslashes in the default are escaped for the Java literal.
				defaultValuesS += "if ( $" + (i + 1) + " == null) { $" + (i + 1) + " = \"" + defaultValues [i].replace ("\\", "\\\\") + "\";}\n";
			}
		}
		// Example: for f(a, b = "x") called with ("1", null), $2 becomes "x" and invoke is "f (1,
		// x)". Arguments reach R as their string forms.
		method.setBody ("{" + RWrapperConf.class.getName () + " rwc = this.wrapper.initLocalInstance ();\n" + defaultValuesS + "String invoke = \"" + functionName
				+ " (" + argList + ")" + "\";\n" + "\n" + ";return wrapper.eval (rwc, invoke);}");
	}

	private static final String S = "[\\s]*";
	private static final String IDENT = "[a-zA-Z]\\w*";
	private static final String DEFAULT_VALUE = "(" + S + "\\=" + S + "\"([^\"]*)\")?";
	/**
	 * Matches a whole line such as f <- function(a, b = "x") {, with optional whitespace
	 * throughout and an optional opening brace at the end.
	 */
	private static final String FUNCTION = "^" + S + "(" + IDENT + ")" + S + "<-" + S + "function" + S + "\\(("
			+ "(?:" + S + "(" + IDENT + ")" + DEFAULT_VALUE + S + "," + S + ")*"
			+ "(?:" + S + "(" + IDENT + ")" + DEFAULT_VALUE + S + ")?" + ")\\)" + S + "[{]?" + S
			+ "$";

	/**
	 * Used by the init and parse overloads that take no wrapper class.
	 */
	private static final Class<? extends RWrapper> DEFAULT_INVOKE_IMPL = RWrapperRuntimeImpl.class;

}
