package common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norritro.labs.onerootscanner.MainActivity;
import com.norritro.labs.onerootscanner.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import static com.norritro.labs.onerootscanner.MainActivity.decodeString;
import static com.norritro.labs.onerootscanner.MainActivity.encodedData;

/**
 * The scan thread. It tests the platform's own archive readers for the four flaws, in the order of
 * showPatchState's flags: [0] an entry name twice in the central directory, [1] a local extra field
 * length of 0x8000 or more, [2] a local header naming the entry otherwise than the central
 * directory, [3] a signature block holding a certificate named as the signer's issuer that did not
 * sign it. Then it looks for the same four patterns in the bytes of every installed app's APK.
 */
public class ScanRunnable implements Runnable {
  /** One archive a flaw, each built to exploit it. */
  private static final int[] PLATFORM_ARCHIVES = {
      R.raw.dup_entry, R.raw.extra_field, R.raw.name_mismatch, R.raw.fake_issuer};

  private final MainActivity activity;
  private final ScanCallback callback;
  private final String id;
  private final String scanOption;

  public ScanRunnable(MainActivity activity, ScanCallback callback, String id,
      String scanOption) {
    this.activity = activity;
    this.callback = callback;
    this.id = id;
    this.scanOption = scanOption;
  }

  @Override
  public void run() {
    boolean[] valid = new boolean[PLATFORM_ARCHIVES.length];
    for (int flaw = 0; flaw < valid.length; flaw++) {
      valid[flaw] = platformIsSafe(flaw);
    }
    callback.patchState(valid, String.valueOf(Settings.Secure.getInt(
        activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0)));
    scanApps();
  }

  /**
   * True when the platform's reader refuses the flaw's archive or reads it safely: [1] each entry's
   * true bytes (those of the central directory's CRC), [3] no certificate of an issuer that did not
   * sign.
   */
  private boolean platformIsSafe(int flaw) {
    File file = copyRaw(flaw);
    try {
      return readsSafely(file, flaw);
    } catch (IOException | SecurityException refused) {
      return true;
    } finally {
      file.delete();
    }
  }

  private static boolean readsSafely(File file, int flaw) throws IOException {
    if (flaw == 3) {
      try (JarFile jar = new JarFile(file, true)) {
        for (JarEntry entry : Collections.list(jar.entries())) {
          jar.getInputStream(entry).readAllBytes();
          Certificate[] certs = entry.getCertificates();
          if (certs != null && hasUnsignedIssuer(Arrays.asList(certs))) {
            return false;
          }
        }
      }
      return true;
    }
    try (ZipFile zip = new ZipFile(file)) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        CRC32 crc = new CRC32();
        crc.update(zip.getInputStream(entry).readAllBytes());
        if (crc.getValue() != entry.getCrc()) {
          return false;
        }
      }
    }
    return flaw == 1;
  }

  private File copyRaw(int flaw) {
    try {
      // Its own file: a rescan may run beside an unfinished scan.
      File file = File.createTempFile("platform", null, activity.getCacheDir());
      try (InputStream in = activity.getResources().openRawResource(PLATFORM_ARCHIVES[flaw]);
          FileOutputStream out = new FileOutputStream(file)) {
        in.transferTo(out);
      }
      return file;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void scanApps() {
    String[] flawNames = {
        decodeString(encodedData[45], encodedData[45] | 0x28, 390),
        decodeString(encodedData[45], -encodedData[307], 448),
        decodeString(encodedData[19], encodedData[120], 358),
        decodeString(encodedData[19], encodedData[120], 428)};
    PackageManager packageManager = activity.getPackageManager();
    int skipped = 0;
    StringBuilder skippedList = new StringBuilder();

    for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
      String label = packageManager.getApplicationLabel(app).toString();
      boolean[] found;
      try {
        found = scanArchive(app.sourceDir);
      } catch (IOException | GeneralSecurityException unreadable) {
        skipped++;
        skippedList.append(label).append('\n');
        continue;
      }
      StringBuilder flaws = new StringBuilder();
      for (int flaw = 0; flaw < found.length; flaw++) {
        if (found[flaw]) {
          flaws.append(flaws.length() == 0 ? "" : ", ").append(flawNames[flaw]);
        }
      }
      if (flaws.length() > 0) {
        callback.finding(label + " (" + app.packageName + ", "
            + MainActivity.getVersionOf(activity, app.packageName) + "): " + flaws + "\n");
      }
    }
    callback.done(skipped, skippedList.toString());
  }

  /** Reads the archive's central directory and local headers; one flag a flaw, true = found. */
  private static boolean[] scanArchive(String path) throws IOException, GeneralSecurityException {
    boolean[] found = new boolean[4];
    try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
      // The end record is the last of its signature, at most a comment's length from the end.
      int tail = (int) Math.min(in.length(), 22 + 0xFFFF);
      ByteBuffer end = read(in, in.length() - tail, tail);
      int eocd = tail - 22;
      while (eocd >= 0 && end.getInt(eocd) != 0x06054b50) {
        eocd--;
      }
      if (eocd < 0) {
        throw new ZipException("no end of central directory");
      }
      int count = end.getShort(eocd + 10) & 0xFFFF;
      ByteBuffer directory = read(in, end.getInt(eocd + 16) & 0xFFFFFFFFL, end.getInt(eocd + 12));
      Set<String> names = new HashSet<>();

      for (int entry = 0, pos = 0; entry < count; entry++) {
        if (directory.getInt(pos) != 0x02014b50) {
          throw new ZipException("bad central directory record");
        }
        int method = directory.getShort(pos + 10) & 0xFFFF;
        int compressedSize = directory.getInt(pos + 20);
        byte[] name = new byte[directory.getShort(pos + 28) & 0xFFFF];
        long offset = directory.getInt(pos + 42) & 0xFFFFFFFFL;
        directory.position(pos + 46);
        directory.get(name);
        pos += 46 + name.length + (directory.getShort(pos + 30) & 0xFFFF)
            + (directory.getShort(pos + 32) & 0xFFFF);
        String entryName = new String(name, StandardCharsets.UTF_8);
        found[0] |= !names.add(entryName);

        ByteBuffer local = read(in, offset, 30);
        if (local.getInt(0) != 0x04034b50) {
          throw new ZipException("bad local header");
        }
        int localNameLength = local.getShort(26) & 0xFFFF;
        int localExtraLength = local.getShort(28) & 0xFFFF;
        found[1] |= localExtraLength >= 0x8000;
        found[2] |= !read(in, offset + 30, localNameLength).equals(ByteBuffer.wrap(name));

        if (entryName.matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
          InputStream block = new ByteArrayInputStream(read(in,
              offset + 30 + localNameLength + localExtraLength, compressedSize).array());
          if (method == ZipEntry.DEFLATED) {
            block = new InflaterInputStream(block, new Inflater(true));
          }
          found[3] |= hasUnsignedIssuer(
              CertificateFactory.getInstance("X.509").generateCertificates(block));
        }
      }
    }
    return found;
  }

  private static ByteBuffer read(RandomAccessFile in, long offset, int length)
      throws IOException {
    byte[] bytes = new byte[length];
    in.seek(offset);
    in.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** True when a certificate named as another's issuer did not sign it. */
  private static boolean hasUnsignedIssuer(Collection<? extends Certificate> certs) {
    for (Certificate signed : certs) {
      for (Certificate issuer : certs) {
        X509Certificate cert = (X509Certificate) signed;
        if (issuer != signed && ((X509Certificate) issuer).getSubjectX500Principal()
            .equals(cert.getIssuerX500Principal())) {
          try {
            cert.verify(issuer.getPublicKey());
          } catch (GeneralSecurityException notSigned) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
