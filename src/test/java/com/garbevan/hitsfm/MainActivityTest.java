/*
 * Exercises MainActivity under Robolectric: the play button's text and colour, the intents it
 * sends to RadioService, the WhatsApp link, and the title line read from the station's /7.html.
 * Services are never really started here; the tests read the intents Robolectric records. The
 * Estacao rule resets the static RadioService.isPlaying after each test. Tests that need a station
 * either start RadioServer through the rule or bind their own HttpServer on port 8040, so only one
 * of them may hold that port at a time.
 */
package com.garbevan.hitsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * A tela: abrir, o play e o pause do lado da tela, o título da música, o WhatsApp, a tela nova
 * com o serviço tocando e o fim da tela.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The expected component of every start and stop intent; it pins both the package name and
     * RadioService's class.
     */
    private final ComponentName servico = new ComponentName("com.garbevan.hitsfm",
            RadioService.class.getName());

    @Rule
    public Estacao radio = new Estacao();

    /**
     * Casts the background to ColorDrawable, so the test fails with ClassCastException if the
     * button gets any other kind of drawable.
     */
    private static int cor(Button botao) {
        return ((ColorDrawable) botao.getBackground()).getColor();
    }

    @Test
    public void abreATelaEPedePermissao() {
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        Button play = tela.findViewById(R.id.btnPlay);

        assertEquals("▶ TOCAR RÁDIO", play.getText().toString());
        assertEquals(Color.GRAY, cor(play));
        assertEquals(Color.BLACK, tela.getWindow().getStatusBarColor());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("btnPlay", tela.getResources().getResourceEntryName(R.id.btnPlay));
    }

    @Test
    public void playEPauseVaoAoServico() {
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        ShadowApplication app = shadowOf(tela.getApplication());
        Button play = tela.findViewById(R.id.btnPlay);

        play.performClick();
        // getNextStartedService removes the oldest recorded intent, so the second call below gets
        // the pause intent, not the play one again.
        Intent intent = app.getNextStartedService();
        assertEquals(servico, intent.getComponent());
        assertEquals(RadioService.ACTION_PLAY, intent.getAction());
        assertEquals("⏸ PARAR RÁDIO", play.getText().toString());
        assertEquals(Color.parseColor("#00C853"), cor(play));

        play.performClick();
        assertEquals(RadioService.ACTION_PAUSE, app.getNextStartedService().getAction());
        assertEquals("▶ TOCAR RÁDIO", play.getText().toString());
        assertEquals(Color.GRAY, cor(play));
    }

    @Test
    public void whatsappAbreOLink() {
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        tela.findViewById(R.id.btnWhatsapp).performClick();

        Intent intent = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://wa.me/5500000000000?text=Ol%C3%A1%2C%20quero%20informa%C3%A7%C3%B5es"
                + "%20do%20IPTV.%20Vim%20pelo%20Radio%20Exemplo.", intent.getDataString());
    }

    @Test
    public void telaNovaMostraQueOServicoToca() {
        // Set before the screen is created: the assertions below require the new screen to take
        // its button state from this static flag.
        RadioService.isPlaying = true;
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        Button play = tela.findViewById(R.id.btnPlay);

        assertEquals("⏸ PARAR RÁDIO", play.getText().toString());
        assertEquals(Color.parseColor("#00C853"), cor(play));
    }

    @Test
    public void fecharATelaParaOServico() {
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(controle.get().getApplication());

        controle.destroy();
        assertEquals(servico, app.getNextStoppedService().getComponent());
    }

    @Test
    public void girarATelaNaoParaOServicoNemDeixaLeituraParaTras() throws Exception {
        Set<Thread> antes = leituras();
        RadioService.isPlaying = true;
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(controle.get().getApplication());
        // Pela diferença, e não pela contagem: leituras de telas fechadas noutros testes acabam
        Set<Thread> daPrimeira = new HashSet<>();
        // daPrimeira keeps every new reading thread seen across rounds, so it still holds the
        // first screen's thread after that thread ends; it stops growing once esperar returns, so
        // the second screen's threads never enter it.
        Estacao.esperar(() -> {
            daPrimeira.addAll(leituras());
            daPrimeira.removeAll(antes);
            return !daPrimeira.isEmpty();
        }, 5_000);

        // recreate rebuilds the activity as a configuration change does. No stopService may be
        // recorded, and the new button must still show playing because isPlaying stayed true.
        controle.recreate();
        assertNull(app.getNextStoppedService());
        Button play = controle.get().findViewById(R.id.btnPlay);
        assertEquals("⏸ PARAR RÁDIO", play.getText().toString());
        // A leitura da tela antiga acaba, no máximo depois da espera de 5 s
        Estacao.esperar(() -> daPrimeira.stream().noneMatch(Thread::isAlive), 10_000);
    }

    /** As threads vivas que leem o 7.html. */
    private static Set<Thread> leituras() {
        Set<Thread> leituras = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, pilha) -> {
            // Matches the method name anywhere in the stack, so a thread sleeping inside
            // carregarNomeMusica counts too; the result is only a snapshot.
            if (Arrays.stream(pilha).anyMatch(p -> p.getMethodName().contains("carregarNomeMusica"))) {
                leituras.add(thread);
            }
        });
        return leituras;
    }

    @Test
    public void mostraAMusicaQueAEstacaoToca() throws Exception {
        // The title contains a comma, while /7.html separates its fields with commas; the test
        // requires the whole text after the sixth comma to be kept as the title.
        radio.noAr(radio.getRoot(), 10, "Tom, Primeira Faixa");
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        TextView musica = tela.findViewById(R.id.txtMusica);

        // The screen shows the title with a note prefix, while musicaAtual holds it without one.
        Estacao.esperar(() -> musica.getText().toString().equals("🎵 Tom, Primeira Faixa"), 10_000);
        assertEquals("Tom, Primeira Faixa", MainActivity.musicaAtual);
    }

    @Test
    public void linhaCurtaMantemOTituloESemEstacaoMostraONome() throws Exception {
        AtomicReference<String> linha = new AtomicReference<>(
                "<html><body>1,1,1,100,1,128,Anterior</body></html>");
        HttpServer servidor = HttpServer.create(new InetSocketAddress(8040), 0);
        servidor.createContext("/7.html", troca -> {
            byte[] corpo = linha.get().getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        try {
            MainActivity tela = Robolectric.setupActivity(MainActivity.class);
            TextView musica = tela.findViewById(R.id.txtMusica);
            Estacao.esperar(() -> musica.getText().toString().equals("🎵 Anterior"), 10_000);

            // A leitura seguinte, 5 s depois, traz só 3 campos: nada muda
            linha.set("<html><body>1,1,1</body></html>");
            // Runs for 6 s of real time, longer than the 5 s between reads, idling the looper
            // without moving its clock. Every check must still see the old title, so a line with
            // fewer than seven fields must be ignored.
            for (long fim = System.currentTimeMillis() + 6000; System.currentTimeMillis() < fim; ) {
                shadowOf(tela.getMainLooper()).idle();
                assertEquals("🎵 Anterior", musica.getText().toString());
                Thread.sleep(50);
            }
            assertEquals("Anterior", MainActivity.musicaAtual);

            servidor.stop(0);
            // With the server gone the read fails, and the screen must fall back to the station
            // name.
            Estacao.esperar(() -> musica.getText().toString().equals("🎵 Radio Exemplo"), 10_000);
        } finally {
            // Repeated in finally so port 8040 is freed even when an assertion fails; otherwise
            // the next test could not bind it.
            servidor.stop(0);
        }
    }
}
