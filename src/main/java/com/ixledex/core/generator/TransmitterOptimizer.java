/*
 * Builds, compiles, loads and registers an optimized transmitter for one command. The command is
 * wrapped in an OPTIMIZE command and turned into a structured command, locally for the JVM runtime
 * and through the interpreter with connectionData for any other runtime. The generator then writes
 * JvmOptimizedTransmitter.java into an OS-specific folder under the working directory and compiles
 * it there. It loads the class from that folder and stores a new instance in
 * IOptimizedTransmitter.optimizedClasses under command.hashCode().
 */
package com.ixledex.core.generator;

import com.ixledex.core.generator.handler.GeneratorHandler;
import com.ixledex.core.handler.Handler;
import com.ixledex.core.interpreter.Interpreter;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;
import com.ixledex.utils.connectiondata.IConnectionData;

import java.io.File;
import java.util.Locale;

public class TransmitterOptimizer {

    public static void optimize(Command command, IConnectionData connectionData) {

        Command optimizedCommand = new Command(command.getRuntimeName(), CommandType.OPTIMIZE, command);
        Command cmd;

        // get structured command
        if (RuntimeName.Jvm == command.getRuntimeName()) {
            cmd = Handler.handleCommand(optimizedCommand);
        } else {
            cmd = Interpreter.execute(optimizedCommand, connectionData);
        }

        // get folder to generate *.java transmitter file and *.class
        String dir = System.getProperty("user.dir");
        String libPath;

        // Windows is tested first, and any name matching neither win nor mac falls back to the
        // Linux path; these folders match the ones the generated static block loads its native
        // library from.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) {
            libPath = dir + "\\Binaries\\Native\\Windows\\X64";
        } else if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac")) {
            libPath = dir + "/Binaries/Native/MacOs/X64";
        } else {
            libPath = dir + "/Binaries/Native/Linux/X64";
        }

        GeneratorHandler generatorHandler = new GeneratorHandler();
        // generate *.java transmitter file and get file
        File classFile = generatorHandler.generateOptimizedTransmitter(cmd, libPath);
        // compile *.java transmitter
        generatorHandler.compileClass(classFile);
        // load compiled class
        Class<?> transmitterClass = generatorHandler.getClassFromUrl("JvmOptimizedTransmitter",
                new File(libPath));

        // save object in optimizedClasses map
        IOptimizedTransmitter.optimizedClasses.put(command.hashCode(), generatorHandler.getClassObject(transmitterClass));
    }
}
