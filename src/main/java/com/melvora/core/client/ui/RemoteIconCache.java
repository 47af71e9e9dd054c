/*
 * Keeps at most 32 remote images keyed by URL; each is fetched and checked on a shared pool of two
 * daemon threads and then registered as a texture. prepare(PortalState) gathers the URLs a portal
 * screen may show. prepare(Collection) then drops entries that are no longer wanted, cancelling
 * their tasks and releasing their textures, before it submits new downloads. The reserved counter
 * totals four bytes per pixel for images being loaded or kept and caps that total at 128 MiB; the
 * paths that drop an image subtract its share again. get and aspect answer null and 1 until an
 * upload for that URL has stored a texture.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.RemoteIconPolicy;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.system.MemoryUtil;

/// Downloads HTTPS PNG icons on bounded background threads, then uploads
/// decoded textures on the render thread. Transport failure leaves the local
/// fallback intact.
final class RemoteIconCache implements AutoCloseable {
  /**
   * One pool is shared by every cache instance: two fixed threads and a queue of 64. AbortPolicy
   * makes submit throw RejectedExecutionException when the queue is full, and prepare catches it.
   */
  private static final ThreadPoolExecutor IO =
      new ThreadPoolExecutor(
          2,
          2,
          30L,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(64),
          r -> {
            var t = new Thread(r, "Champions-icon");
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
          },
          new ThreadPoolExecutor.AbortPolicy());
  /**
   * 8 << 20 is an 8 MiB cap on the downloaded, still-compressed file.
   */
  private static final int MAX_IMAGE_BYTES = 8 << 20;
  private static final int MAX_ENTRIES = 32;
  /**
   * 128 MiB budget for image pixels, counted at four bytes per pixel.
   */
  private static final long MAX_UNCOMPRESSED_BYTES = 128L << 20;
  /**
   * One slot per URL. Width and height start at 1 so that aspect reports 1.0 before upload, and
   * bytes records the reservation held while a texture is registered.
   */
  private static final class Entry {
    ResourceLocation texture;
    Future<?> task;
    int width = 1;
    int height = 1;
    long bytes;
  }

  private final Map<String, Entry> entries = new LinkedHashMap<>();
  /**
   * Updated from worker threads and from upload, hence atomic.
   */
  private final AtomicLong reserved = new AtomicLong();

  /**
   * Collects the wanted URLs in priority order: backdrop art, the current category page, control
   * icons, then the visible entries or the open entry, then every entry icon and every mapped
   * image. The order matters because the set is cut to its first 32 URLs.
   */
  void prepare(PortalState state) {
    var model = state.model();
    var wanted = new LinkedHashSet<String>();
    String backdrop = model.media().images().get(model.artwork());
    if (backdrop != null) wanted.add(backdrop);
    int categoryPageSize = model.presentation().categoryPageSize();
    for (var category :
        model.categories().stream()
            .skip((long) state.categoryPage * categoryPageSize)
            .limit(categoryPageSize)
            .toList()) {
      if (!category.iconUrl().isBlank()) wanted.add(category.iconUrl());
      String mapped = model.media().images().get(category.icon());
      if (mapped != null) wanted.add(mapped);
    }
    for (var hit : PortalScene.controls(state)) {
      var control = model.media().controlIcons().get(hit.key());
      if (control == null) continue;
      if (!control.iconUrl().isBlank()) wanted.add(control.iconUrl());
      String mapped = model.media().images().get(control.icon());
      if (mapped != null) wanted.add(mapped);
    }
    var visible =
        state.entry() == null
            ? state.filtered().stream()
                .skip((long) state.page * model.pageSize())
                .limit(model.pageSize())
                .toList()
            : List.of(state.entry());
    for (var entry : visible) {
      if (entry.showIcon() && !entry.iconUrl().isBlank()) wanted.add(entry.iconUrl());
      String mapped = model.media().images().get(entry.artwork());
      if (mapped != null) wanted.add(mapped);
    }
    // Also request the icons of all entries and every mapped image.
    for (var entry : model.entries())
      if (entry.showIcon() && !entry.iconUrl().isEmpty()) wanted.add(entry.iconUrl());
    wanted.addAll(model.media().images().values());
    prepare(wanted);
  }

  void prepare(Collection<String> urls) {
    // Duplicates are removed before the limit, so the first 32 distinct URLs are kept and later
    // ones are not fetched this round.
    var wanted = new LinkedHashSet<>(new LinkedHashSet<>(urls).stream().limit(MAX_ENTRIES).toList());
    // Unwanted entries are released before any new ones are added, which frees their slots and
    // their reserved bytes.
    entries.entrySet().removeIf(
        e -> {
          if (wanted.contains(e.getKey())) return false;
          release(e.getValue());
          return true;
        });
    for (String url : wanted) {
      if (entries.containsKey(url)) continue;
      if (entries.size() >= MAX_ENTRIES) return;
      var entry = new Entry();
      // The entry is stored before submitting so that upload can later check it is still the
      // current entry for this URL.
      entries.put(url, entry);
      try {
        entry.task =
            IO.submit(
                () -> {
                  try {
                    byte[] bytes = download(url);
                    var dimensions = RemoteIconPolicy.pngDimensions(bytes);
                    // Width times height times four, so a 512 by 512 PNG reserves 1,048,576 bytes;
                    // the long cast keeps a large header from overflowing int.
                    long size = (long) dimensions[0] * dimensions[1] * 4;
                    // The code reserves first and backs out if the total now exceeds the budget,
                    // so concurrent workers cannot all pass a separate check and then add.
                    if (reserved.addAndGet(size) > MAX_UNCOMPRESSED_BYTES) {
                      reserved.addAndGet(-size);
                      return;
                    }
                    NativeImage decoded = null;
                    boolean handedOff = false;
                    try {
                      // The bytes are copied into native memory for reading, and that buffer is
                      // freed whether or not reading succeeds.
                      var buf = MemoryUtil.memAlloc(bytes.length);
                      try {
                        buf.put(bytes).flip();
                        decoded = NativeImage.m_85062_(buf);
                      } finally {
                        MemoryUtil.memFree(buf);
                      }
                      // A size that differs from the header's dimensions, or an interrupt from
                      // cancellation, throws so that the finally block discards the image.
                      if (decoded.m_84982_() != dimensions[0]
                          || decoded.m_85084_() != dimensions[1]
                          || Thread.currentThread().isInterrupted())
                        throw new IOException("Image cancelled or invalid");
                      var ready = decoded;
                      // Ownership of the image and its reservation passes to upload once execute
                      // accepts the task; handedOff is set only after that call returns.
                      Minecraft.m_91087_().execute(
                          () -> upload(url, entry, ready, size));
                      handedOff = true;
                    } finally {
                      // Any failure before the hand-off closes the image, if one exists, and
                      // returns its reserved bytes.
                      if (!handedOff) {
                        if (decoded != null) decoded.close();
                        reserved.addAndGet(-size);
                      }
                    }
                  } catch (Exception exception) {
                    // Preserve the local fallback and the requesting screen.
                  }
                });
      } catch (RejectedExecutionException exception) {
        // A bounded queue is full; the local art remains available.
        entries.remove(url);
      }
    }
  }

  ResourceLocation get(String url) {
    Entry e = entries.get(url);
    return e == null ? null : e.texture;
  }

  double aspect(String url) {
    Entry e = entries.get(url);
    // Width over height of the uploaded image; 1.0 for unknown URLs or pending loads, because
    // Entry starts at 1 by 1.
    return e == null ? 1 : (double) e.width / e.height;
  }

  /**
   * If prepare has replaced or dropped this URL's entry in the meantime, the image is closed and
   * its bytes are returned.
   */
  private void upload(String url, Entry entry, NativeImage image, long size) {
    if (entries.get(url) != entry) {
      image.close();
      reserved.addAndGet(-size);
      return;
    }
    DynamicTexture texture = null;
    boolean retained = false;
    try {
      entry.width = image.m_84982_();
      entry.height = image.m_85084_();
      texture = new DynamicTexture(image);
      // Setting image and then texture to null marks each as owned by the next object, so the
      // finally block closes only what was not passed on.
      image = null;
      entry.texture = Minecraft.m_91087_().m_91097_()
          .m_118490_("champions_remote_icon", texture);
      texture = null;
      // The reservation now stays in place until release subtracts entry.bytes.
      entry.bytes = size;
      retained = true;
    } catch (Exception ignored) {
    } finally {
      if (image != null) image.close();
      if (texture != null) texture.close();
      // On any failure the reservation is returned; the exception is swallowed and the entry keeps
      // no texture.
      if (!retained) reserved.addAndGet(-size);
    }
  }

  /**
   * Fetches one URL over HTTPS with no proxy and no redirects, connecting to an address that
   * passed the public check. It uses 4-second connect and read timeouts, a 20-second deadline
   * checked in the body loop and the 8 MiB cap. The bytes go through pngDimensions before they are
   * returned.
   */
  static byte[] download(String url) throws IOException {
    RemoteIconPolicy.validate(url);
    var target = URI.create(url).toURL();
    // Every resolved address must pass the public-address check before connecting, and the
    // socket connects to the first checked address instead of resolving the host again;
    // redirects are disabled so the checked host is the one fetched.
    var addresses = InetAddress.getAllByName(target.getHost());
    for (var address : addresses) {
      if (!RemoteIconPolicy.publicAddress(address))
        throw new IOException("Non-public icon host");
    }
    var connection = (HttpsURLConnection) target.openConnection(Proxy.NO_PROXY);
    connection.setSSLSocketFactory(
        new CheckedAddressFactory(connection.getSSLSocketFactory(), addresses[0]));
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4_000);
    connection.setReadTimeout(4_000);
    connection.setRequestProperty("Accept", "image/png");
    connection.setRequestProperty("User-Agent", "ChampionsCore-Icons/1");
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20L);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Icon HTTP status");
      // A declared length over the cap is rejected early. An unknown length of -1 passes, and the
      // read loop enforces the cap.
      if (connection.getContentLengthLong() > MAX_IMAGE_BYTES)
        throw new IOException("Icon too large");
      try (InputStream in = connection.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
          // Checked before each write: cancellation, the deadline and the size cap. Exactly 8 MiB
          // is allowed, but one byte more is not.
          if (Thread.currentThread().isInterrupted()
              || System.nanoTime() > deadline
              || out.size() + n > MAX_IMAGE_BYTES) {
            throw new IOException("Icon download budget");
          }
          out.write(chunk, 0, n);
        }
        byte[] result = out.toByteArray();
        RemoteIconPolicy.pngDimensions(result);
        return result;
      }
    } finally {
      // disconnect runs on both success and failure.
      connection.disconnect();
    }
  }

  /**
   * Gives the connection sockets bound for the checked address; TLS is layered over them with
   * the URL's host, so the server name, certificate and host-name checks stay the default ones.
   */
  private static final class CheckedAddressFactory extends SSLSocketFactory {
    private final SSLSocketFactory tls;
    private final InetAddress address;

    CheckedAddressFactory(SSLSocketFactory tls, InetAddress address) {
      this.tls = tls;
      this.address = address;
    }

    @Override
    public Socket createSocket() {
      // The connection connects this socket to its host name and port; only the port is kept.
      return new Socket() {
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
          // The endpoint's resolved address is ignored in favour of the checked one; the cast
          // expects the connection to pass an InetSocketAddress.
          super.connect(
              new InetSocketAddress(address, ((InetSocketAddress) endpoint).getPort()), timeout);
        }
      };
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException {
      // Layering over an already connected socket is delegated unchanged, with the URL's host used
      // for TLS.
      return tls.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      // Host-name variants connect to the checked address without resolving host again; host is
      // passed only to the TLS layer.
      return tls.createSocket(new Socket(address, port), host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort)
        throws IOException {
      return tls.createSocket(new Socket(address, port, local, localPort), host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      // Address variants are passed to the wrapped factory with the address given.
      return tls.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
        throws IOException {
      return tls.createSocket(host, port, local, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return tls.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return tls.getSupportedCipherSuites();
    }
  }

  /**
   * Cancels the task with an interrupt, which the worker's checks turn into a discard. If a
   * texture was registered, its location goes to the client call below and entry.bytes is
   * subtracted. An image already handed to upload is dropped there, because the entry is no longer
   * in the map.
   */
  private void release(Entry entry) {
    if (entry.task != null) entry.task.cancel(true);
    if (entry.texture != null) {
      Minecraft.m_91087_().m_91097_().m_118513_(entry.texture);
      reserved.addAndGet(-entry.bytes);
      entry.texture = null;
      entry.bytes = 0;
    }
  }

  @Override
  public void close() {
    entries.values().forEach(this::release);
    entries.clear();
  }
}
