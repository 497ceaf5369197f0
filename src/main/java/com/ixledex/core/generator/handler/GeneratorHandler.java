/*
 * Generates Java source from analyzed jar content, then compiles, loads and instantiates generated
 * classes. analyze queues the classes found in a jar and folds each through the GET_TYPE handler
 * into one GENERATE_LIB command. generate walks that command's payload, lets the handler for each
 * entry's command type write its source, and saves it as a .java file in folders built from the
 * dotted name. generateOptimizedTransmitter writes a class that forwards to a native method;
 * compileClass, getClassFromUrl and getClassObject then compile, load and instantiate it, in that
 * order.
 */
package com.ixledex.core.generator.handler;

import com.ixledex.core.analyzer.InterfaceAnalyzer;
import com.ixledex.core.handler.loadlibrary.JvmClassLoader;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.HandlerUtils;
import com.ixledex.utils.RuntimeName;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.regex.Matcher;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class GeneratorHandler {
    // analyze *.jar to structured command types
    public Command analyze(String dll) {
        // A fresh Handlers gives each call its own typesToAnalyze queue, so classes from an
        // earlier analysis are not mixed in.
        Handlers analyzeHandler = new Handlers();

        // queue all classes from the jar for analysis
        analyzeHandler.typesToAnalyze.addAll(InterfaceAnalyzer.returnClassesFromJar(dll));

        // build structured command from analyzed types
        Command commandStructure = new Command(RuntimeName.Jvm, CommandType.GENERATE_LIB);
        // The handler receives analyzeHandler, so any type it adds to typesToAnalyze is polled by
        // this same loop; the command returned by addArgToPayload replaces the previous one.
        while (!analyzeHandler.typesToAnalyze.isEmpty()) {
            commandStructure = commandStructure.addArgToPayload(analyzeHandler.GENERATOR_HANDLER
                    .get(CommandType.GET_TYPE)
                    .generateCommand(analyzeHandler.typesToAnalyze.poll(),
                                     commandStructure, analyzeHandler)
            );
        }
        return commandStructure;
    }

    // structured command to *.java files
    public ArrayList<File> generate(Command commandStructure, String targetFolder) {
        Handlers generateHandler = new Handlers();

        ArrayList<File> classes = new ArrayList<>();

        // The outer command is passed to every handler, and body handlers read the runtime name
        // from it. Each entry's payload[0] is its dotted class name, so com.a.Foo becomes
        // com/a/Foo.java under targetFolder. A non-Command entry throws and leaves files already
        // written in place.
        for (int i = 0; i < commandStructure.getPayload().length; i++) {
            StringBuilder sourceCode = new StringBuilder();
            Object object = commandStructure.getPayload()[i];

            if (object instanceof Command) {
                generateHandler.GENERATOR_HANDLER
                        .get(((Command) object).getCommandType())
                        .generateCode(sourceCode, commandStructure, object, generateHandler);
                classes.add(generateClassFile(sourceCode,
                                              ((Command) object).getPayload()[0].toString(),
                                              targetFolder));
            } else {
                throw new IllegalArgumentException("Argument is not type of JvmCommand GetType command");
            }
        }
        return classes;
    }

    /**
     * payload[0] is the native library's base name: for calc the generated class loads calc.dll on
     * Windows, libcalc.dylib on macOS and libcalc.so otherwise. The name JvmOptimizedTransmitter
     * has no dot, so the source has no package and lands directly in targetFolder.
     */
    public File generateOptimizedTransmitter(Command commandStructure, String targetFolder) {

        StringBuilder code = new StringBuilder();
        code.append("import java.util.Locale;");
        code.append(System.lineSeparator());
        code.append("import com.ixledex.core.generator.IOptimizedTransmitter;");
        code.append(System.lineSeparator());
        code.append("public class JvmOptimizedTransmitter implements IOptimizedTransmitter {");
        code.append(System.lineSeparator());
        code.append("public JvmOptimizedTransmitter(){}");
        code.append(System.lineSeparator());
        // Each escaped double backslash here becomes one escaped backslash in the generated
        // literal, which yields a single path separator when the generated code runs.
        code.append("static { String dir = System.getProperty(\"user.dir\");\n" +
                            "        if (System.getProperty(\"os.name\").toLowerCase(Locale.ROOT).contains(\"win\")) {\n" +
                            "            System.load(dir + \"\\\\Binaries\\\\Native\\\\Windows\\\\X64\\\\")
                .append(commandStructure.getPayload()[0].toString()).append(".dll" + "\");\n")
                .append("} else if (System.getProperty(\"os.name\").toLowerCase(Locale.ROOT).contains(\"mac\")) {\n")
                .append("            System.load(dir + \"/Binaries/Native/MacOs/X64/lib")
                .append(commandStructure.getPayload()[0].toString()).append(".dylib" + "\");\n")
                .append("        } else {\n")
                .append("            System.load(dir + \"/Binaries/Native/Linux/X64/lib")
                .append(commandStructure.getPayload()[0].toString()).append(".so" + "\");\n")
                .append("        }\n" + "}");
        code.append(System.lineSeparator());
        // execute casts var1[0] to Integer and unboxes it for this native method, so it must be a
        // non-null Integer; the int result is boxed on return.
        code.append("public static native int method(int var0);");
        code.append(System.lineSeparator());
        code.append(
                "public Object execute(Object[] var1) {\n" + "        return method((Integer)var1[0]);\n" + "    }");
        code.append(System.lineSeparator());
        code.append("}");
        return generateClassFile(code, "JvmOptimizedTransmitter", targetFolder);
    }

    /**
     * With no -d option, javac writes the .class file beside the source, which is where
     * getClassFromUrl looks. A failed compilation throws, so no class left from an earlier run is
     * loaded in its place; getSystemJavaCompiler returns null on a runtime without a compiler.
     */
    public void compileClass(File sourceFile) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // A non-zero exit code means compilation failed; null streams make javac use the standard
        // input, output and error streams.
        if (compiler.run(null, null, null, sourceFile.getPath()) != 0) {
            throw new IllegalStateException("Compilation failed: " + sourceFile.getPath());
        }
    }

    /**
     * Throws an IllegalStateException when the class is missing or the path is not a valid URL.
     */
    public static Class<?> getClass(final String nameClass, final File pathToClass) {
        Class<?> clazz = null;
        JvmClassLoader classLoader;
        try {
            // Unlike getClassFromUrl, this loader has GeneratorHandler's own class loader as
            // parent and gets the directory through addUrl.
            classLoader = new JvmClassLoader( new URL[0], GeneratorHandler.class.getClassLoader());
            classLoader.addUrl(pathToClass.toURI().toURL());
            clazz = classLoader.loadClass(nameClass);

        } catch(ClassNotFoundException | MalformedURLException e) {
            throw new IllegalStateException("Cannot load " + nameClass + " from " + pathToClass, e);
        }
        return clazz;
    }

    public Class<?> getClassFromUrl(final String nameClass, final File pathToClass) {
        Class<?> clazz = null;
        URLClassLoader classLoader;
        try {
            // With no parent given, URLClassLoader uses the system class loader as parent;
            // pathToClass is the directory holding the .class file.
            classLoader = new URLClassLoader(new URL[] { pathToClass.toURI().toURL() });
            clazz = classLoader.loadClass(nameClass);

        } catch(ClassNotFoundException | MalformedURLException e) {
            throw new IllegalStateException("Cannot load " + nameClass + " from " + pathToClass, e);
        }
        return clazz;
    }

    /**
     * On any failure this throws an IllegalStateException with the cause. With no args, the class
     * needs an accessible no-arg constructor.
     */
    public Object getClassObject(final Class<?> clazz, final Object... args) {
        try {

            // An empty args array uses the no-arg constructor. Otherwise getConstructor accepts
            // only a public constructor whose parameter types equal the array from HandlerUtils
            // exactly. The outer catch wraps everything, including the rethrown exceptions, in
            // IllegalStateException.
            if(args.length == 0) {
                try {
                    return clazz.newInstance();
                } catch(InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                    throw e;
                }
            } else {
                try {
                    final Class<?>[] argsTypes = HandlerUtils.getArgumentTypesAsPrimitives(args);
                    final Constructor<?> cons = clazz.getConstructor(argsTypes);
                    return cons.newInstance(args);
                } catch(InstantiationException | IllegalAccessException | NoSuchMethodException |
                        InvocationTargetException e) {
                    e.printStackTrace();
                    // For InvocationTargetException the cause is the exception the constructor
                    // itself threw.
                    System.out.println("EXCEPTION CAUSE: " + String.valueOf(e.getCause()));
                    throw e;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot create an instance of " + clazz, e);
        }
    }

    /**
     * @param code             source code string
     * @param absoluteFileName name of a file with package ex.X.Y.Z.file
     * @param targetDir        path to the directory to generate package folders
     * @return generatedFile File object with the path to the class
     */
    private File generateClassFile(StringBuilder code, String absoluteFileName, String targetDir) {
        // For com.a.Foo with targetDir /out, this creates /out/com/a if needed and writes
        // /out/com/a/Foo.java.
        String filePathName = generatePackageFileLocation(absoluteFileName, targetDir);

        String fileLocationAndName = filePathName + File.separator + getClassNameWithoutPackage(absoluteFileName) + ".java";
        File sourceFile = new File(fileLocationAndName);
        try {
            // createNewFile only reports whether the file was new; FileWriter truncates an
            // existing file, so old contents are always replaced.
            if(sourceFile.createNewFile()) {
                System.out.println("File created: " + sourceFile.getName());
            } else {
                System.out.println("File already exists.");
            }
            try(BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(sourceFile))) {
                bufferedWriter.write(code.toString());
            } catch(IOException e) {
                e.printStackTrace(System.out);
                throw e;
            }

        } catch(IOException e) {
            // An unwritten or stale file must not be compiled as if generation succeeded.
            throw new UncheckedIOException("Cannot write " + sourceFile, e);
        }
        return sourceFile;
    }

    private static String generatePackageFileLocation(String absoluteFileName, String targetDir) {
        String fileName = packageNameToFileLocation(getPackageName(absoluteFileName));
        // fileName is empty or starts with a separator, so targetDir is joined without adding one;
        // if mkdirs fails, the later FileWriter raises the IOException.
        File file = new File(targetDir + fileName + File.separator);
        if(!file.exists()) {
            file.mkdirs();
        }
        return file.toString();
    }

    private static String packageNameToFileLocation(String packageName) {
        if(packageName.contains(".")) {
            // quoteReplacement stops a Windows backslash from being read as an escape in the
            // replacement; com.a becomes /com/a on Unix.
            return FileSystems.getDefault().getSeparator()
                    + packageName.replaceAll("\\.", Matcher.quoteReplacement(File.separator));
        } else if(packageName.isEmpty()) {
            return "";
        } else {
            return FileSystems.getDefault().getSeparator()
                    + packageName;
        }
    }

    private static String fileNameToClassName(String fileName) {
        // Keeps only the text before the first dot, so Foo.java and Foo.bar.java both give Foo.
        if(fileName.contains(".")) {
            return fileName.split("\\.")[0];
        }
        return fileName;
    }

    public static String getPackageName(String absoluteFileName) {
        // Everything before the last dot is the package: com.a.Foo gives com.a, and a name without
        // a dot has the empty package.
        if(absoluteFileName.contains(".")) {
            int lastPackageIndex = absoluteFileName.lastIndexOf(".");
            return absoluteFileName.substring(0, lastPackageIndex);
        } else {
            return "";
        }
    }

    public static String getClassNameWithoutPackage(String absoluteFileName) {
        // The last dot-separated segment is the class name; split drops trailing empty strings, so
        // com.a. gives a, and a name with no dot comes back whole.
        String[] splitted = absoluteFileName.split("\\.");
        return splitted[splitted.length - 1];
    }
}
