import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by the JDK in single-file source mode (java UnpackAars.java ...).
 * Args: pairs of (directory holding .aar files, output class directory).
 * For every .aar it extracts the classes of classes.jar and libs/*.jar into the output directory,
 * because Maven never puts an AAR (or the jar inside it) on a class path.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aarDir = Paths.get(args[i]);
            Path out = Paths.get(args[i + 1]);
            if (!Files.isDirectory(aarDir)) continue;
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(aarDir, "*.aar")) {
                for (Path aar : aars) {
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                            ZipEntry e = en.nextElement();
                            String n = e.getName();
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                try (InputStream in = zip.getInputStream(e)) {
                                    extract(in, out);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void extract(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/")) continue;
            Path target = out.resolve(n).normalize();
            if (!target.startsWith(out.normalize())) throw new IOException("bad entry " + n);
            Files.createDirectories(target.getParent());
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
