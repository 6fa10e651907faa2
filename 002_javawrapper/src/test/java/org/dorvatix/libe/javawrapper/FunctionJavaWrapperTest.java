/*
 * Tests that FunctionJavaWrapper turns each function of an R script into a Java method, either on
 * a given interface or on a class it generates. The script helper writes the R text into the
 * per-test temporary folder, and the file goes to parse or init. The results compared are the
 * output text R prints. EchoWrapper evaluates nothing and returns the expression it receives, so a
 * test can see the call text that would be sent to R.
 */
package org.dorvatix.libe.javawrapper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FunctionJavaWrapperTest {

	public interface Calc {
		Object add (Object a, Object b);

		Object sub (Object a, Object b);
	}

	/** A caller's own wrapper: answers the R text it is asked to evaluate. */
	public static class EchoWrapper implements RWrapper {
		@Override
		public RWrapperConf initLocalInstance () {
			return null;
		}

		@Override
		public Object eval (final RWrapperConf rwc, final String expression) {
			return expression;
		}
	}

	/**
	 * The add function has the R default b = "10". The sub function is written without spaces, so
	 * the script covers both spacing styles.
	 */
	private static final String	CALC	= "add <- function (a, b = \"10\") {\n\ta + b\n}\nsub<-function(a,b){\n\ta - b\n}\n";

	@Rule
	public TemporaryFolder		folder	= new TemporaryFolder ();

	private File script (final String name, final String content) throws IOException {
		final File file = this.folder.newFile (name);
		Files.write (file.toPath (), content.getBytes ());
		return file;
	}

	@Test
	public void eachFunctionBecomesAMethodOfTheInterface () throws Exception {
		// parse returns a class, which is instantiated through its no-argument constructor, while
		// init returns a ready instance.
		final Calc parsed = new FunctionJavaWrapper ().parse (this.script ("parsed.r", CALC), Calc.class, RWrapperRuntimeImpl.class)
				.getDeclaredConstructor ().newInstance ();
		assertEquals ("[1] 3\n", parsed.add (1, 2));
		final Calc inited = new FunctionJavaWrapper ().init (this.script ("inited.r", CALC), Calc.class);
		assertEquals ("[1] 4\n", inited.sub (7, 3));
	}

	@Test
	public void aNullArgumentTakesItsDefaultValue () throws Exception {
		final Calc calc = new FunctionJavaWrapper ().init (this.script ("recorded.r", CALC), Calc.class, EchoWrapper.class);
		// A null b is replaced by the script's default 10 in the call text.
		assertEquals ("add (5, 10)", calc.add (5, null));
	}

	@Test
	public void withoutAnInterfaceTheClassGoesIntoTheWrapperPackage () throws Exception {
		final Object calc = new FunctionJavaWrapper ().init (this.script ("calc.r", CALC));
		assertEquals ("org.dorvatix.libe.javawrapper.generated.CalcRImpl", calc.getClass ().getName ());
		final Method add = calc.getClass ().getMethod ("add", Object.class, String.class);
		assertEquals ("[1] 3\n", add.invoke (calc, "1", "2"));
		// Arguments are passed as R text, so "5" with a null b computes 5 plus the default 10,
		// giving 15.
		assertEquals ("[1] 15\n", add.invoke (calc, "5", null));
	}

	@Test
	public void eachCallAnswersItsOwnWholeOutput () throws Exception {
		final Object greeter = new FunctionJavaWrapper ()
				.init (this.script ("greet.r", "print ('loaded')\ngreet <- function (name = \"'world'\") {\n\tpaste ('hello', name)\n}\n"));
		final Method greet = greeter.getClass ().getMethod ("greet", String.class);
		// Fifty repetitions show that each call returns only its own result, never the script's
		// "loaded" print or output left over from an earlier call.
		for (int i = 0; i < 50; i++) {
			assertEquals ("[1] \"hello world\"\n", greet.invoke (greeter, (Object) null));
			assertEquals ("[1] \"hello R\"\n", greet.invoke (greeter, "'R'"));
		}
		// A non-ASCII name checks that text survives the trip to R and back unchanged.
		assertEquals ("[1] \"hello José\"\n", greet.invoke (greeter, "'José'"));
	}

	@Test
	public void backslashesInTheScriptAndItsDefaultsReachR () throws Exception {
		final Object sizer = new FunctionJavaWrapper ()
				.init (this.script ("size.r", "size <- function (value = \"'a\\\\b'\") {\n\tnchar (paste0 (value, \"\\\\t\"))\n}\n"));
		// The default is the R literal 'a\\b', which has three characters, and "\\t" adds a
		// backslash and a t, so nchar gives 5.
		assertEquals ("[1] 5\n", sizer.getClass ().getMethod ("size", String.class).invoke (sizer, (Object) null));
	}
}
