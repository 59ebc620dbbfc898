package net.alromex.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil {
    
    /**
     * Creates a {@link ProcessBuilder} that runs the given class in a new JVM,
     * using the current Java installation and class path.
     */
    
    public static ProcessBuilder createBuilder (List<String> jvmArgs, Class<?> entryClass, List<String> args) {
        
        List<String> commands = new ArrayList<>();
        
        // Starts the java binary of the running JVM and passes on its class path.
        commands.add (System.getProperty ("java.home")
            + File.separator + "bin" + File.separator + "java");
        
        commands.add ("-cp");
        commands.add (System.getProperty ("java.class.path"));
        
        // JVM options must precede the main class name, since everything after it goes to the
        // program. Null lists are skipped.
        if (jvmArgs != null)
            commands.addAll (jvmArgs);
        
        commands.add (entryClass.getName());
        if (args != null)
            commands.addAll (args);
        
        return new ProcessBuilder (commands.toArray (new String [0]));
        
    }
    
    public static Path currentDirectory() {
        // The working directory as an absolute path with "." and ".." segments resolved.
        return Paths.get (".").toAbsolutePath().normalize();
    }
    
}
