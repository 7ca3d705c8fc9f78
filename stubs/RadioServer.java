/*
 * Stand-in for the radio station (a Shoutcast-style server), which cannot be had here; it is not
 * the station's own software. It streams the PCM WAV files of a folder in turn, endlessly, to
 * every listener of "/;", paced at the bitrate it reports, and answers "/7.html" with
 * listeners,status,peak,max,unique,bitrate,title computed from its own state. The files must
 * share one PCM format: each listener gets one WAV header of unknown length, then the samples.
 *
 * Run: java stubs/RadioServer.java <folder of WAV files> [port]   (port 8040 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class RadioServer {

    /**
     * Only reported in /7.html; this stub never refuses a listener beyond it, whereas a Shoutcast
     * server turns away listeners past its configured maximum.
     */
    static final int MAX_OUVINTES = 100;

    private final List<String> titulos = new ArrayList<>();
    private final List<byte[]> faixas = new ArrayList<>();
    private byte[] formato;
    private final int bytesPorSegundo;
    /** Each listener's queue of samples, with its address. */
    private final Map<BlockingQueue<byte[]>, String> ouvintes = new ConcurrentHashMap<>();
    private volatile int atual, pico;
    private final HttpServer servidor;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Thread transmissor = new Thread(this::transmitir, "transmissor");

    public RadioServer(File pasta, int porta) throws IOException {
        File[] arquivos = pasta.listFiles((d, nome) -> nome.endsWith(".wav"));
        Arrays.sort(arquivos);
        for (File arquivo : arquivos) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(arquivo.toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Blocos RIFF depois de "RIFF" <tamanho> "WAVE": guarda "fmt " e "data"
            for (int pos = 12; pos + 8 <= wav.limit(); ) {
                String id = new String(wav.array(), pos, 4, StandardCharsets.US_ASCII);
                int tamanho = wav.getInt(pos + 4);
                byte[] dados = Arrays.copyOfRange(wav.array(), pos + 8, pos + 8 + tamanho);
                if (id.equals("fmt ")) formato = dados;
                if (id.equals("data")) faixas.add(dados);
                pos += 8 + tamanho + (tamanho & 1);
            }
            titulos.add(arquivo.getName().replaceFirst("\\.wav$", ""));
        }
        bytesPorSegundo = ByteBuffer.wrap(formato).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
        servidor = HttpServer.create(new InetSocketAddress(porta), 0);
        servidor.createContext("/", this::atender);
        servidor.setExecutor(threads);
    }

    public void start() {
        transmissor.start();
        servidor.start();
    }

    /** Drops every listener at once, as a station that goes off the air. */
    public void stop() {
        transmissor.interrupt();
        servidor.stop(0);
        threads.shutdownNow();
    }

    public int ouvintes() {
        return ouvintes.size();
    }

    private void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        if (caminho.equals("/7.html")) {
            int kbps = bytesPorSegundo * 8 / 1000;
            int status = transmissor.isAlive() ? 1 : 0;
            int unicos = new HashSet<>(ouvintes.values()).size();
            String linha = "<html><body>" + ouvintes.size() + "," + status + "," + pico + ","
                    + MAX_OUVINTES + "," + unicos + "," + kbps + "," + titulos.get(atual)
                    + "</body></html>";
            byte[] corpo = linha.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        } else if (caminho.equals("/;")) {
            ouvir(troca);
        } else {
            troca.sendResponseHeaders(404, -1);
            troca.close();
        }
    }

    private void ouvir(HttpExchange troca) throws IOException {
        BlockingQueue<byte[]> fila = new LinkedBlockingQueue<>();
        String endereco = troca.getRemoteAddress().getAddress().getHostAddress();
        // Sends uncompressed PCM in a WAV container, whereas a Shoutcast server relays the MP3 or
        // AAC stream that its source sends.
        troca.getResponseHeaders().set("Content-Type", "audio/wav");
        troca.sendResponseHeaders(200, 0);
        ouvintes.put(fila, endereco);
        pico = Math.max(pico, ouvintes.size());
        try (OutputStream saida = troca.getResponseBody()) {
            // Tamanhos 0xFFFFFFFF: um WAV sem fim conhecido
            ByteBuffer cabecalho = ByteBuffer.allocate(28 + formato.length)
                    .order(ByteOrder.LITTLE_ENDIAN);
            cabecalho.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(formato.length)
                    .put(formato).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            saida.write(cabecalho.array());
            while (true) {
                saida.write(fila.take());
                saida.flush();
            }
        } catch (IOException | InterruptedException fim) {
            // o ouvinte saiu, ou a estação parou
        } finally {
            ouvintes.remove(fila);
        }
    }

    /** Sends a tenth of a second of samples to every listener, ten times a second. */
    private void transmitir() {
        int alinhamento = ByteBuffer.wrap(formato).order(ByteOrder.LITTLE_ENDIAN).getShort(12);
        int bloco = Math.max(alinhamento, bytesPorSegundo / 10 / alinhamento * alinhamento);
        long proximo = System.nanoTime();
        try {
            while (true) {
                for (int i = 0; i < faixas.size(); i++) {
                    atual = i;
                    byte[] faixa = faixas.get(i);
                    for (int pos = 0; pos < faixa.length; pos += bloco) {
                        byte[] pedaco = Arrays.copyOfRange(faixa, pos,
                                Math.min(pos + bloco, faixa.length));
                        for (BlockingQueue<byte[]> fila : ouvintes.keySet()) fila.offer(pedaco);
                        proximo += pedaco.length * 1_000_000_000L / bytesPorSegundo;
                        long espera = proximo - System.nanoTime();
                        if (espera > 0) Thread.sleep(espera / 1_000_000, (int) (espera % 1_000_000));
                    }
                }
            }
        } catch (InterruptedException parada) {
            // a estação saiu do ar
        }
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8040;
        new RadioServer(new File(args[0]), porta).start();
        System.out.println("Estação no ar: http://localhost:" + porta + "/;");
    }
}
