package com.garbevan.hitsfm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screen with a single play/pause toggle. Playback runs in RadioService, which this class drives
 * only through action intents.
 */
public class MainActivity extends AppCompatActivity {

    private TextView txtMusica;
    private Button btnPlay, btnWhatsapp;
    private boolean tocando = false;

    public static String musicaAtual = "🎵 Carregando música...";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);

        // Pedir permissão de notificação no Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        setContentView(R.layout.activity_main);

        // Restores the toggle from the service's static flag, so a recreated activity matches
        // playback that is already running.
        if (RadioService.isPlaying) {
            tocando = true;
        }

        btnPlay     = findViewById(R.id.btnPlay);
        btnWhatsapp = findViewById(R.id.btnWhatsapp);
        txtMusica   = findViewById(R.id.txtMusica);

        txtMusica.setSelected(true);

        // Atualiza botão com base no estado atual
        if (tocando) {
            btnPlay.setText("⏸ PARAR RÁDIO");
            btnPlay.setBackgroundColor(Color.parseColor("#00C853"));
        } else {
            btnPlay.setText("▶ TOCAR RÁDIO");
            btnPlay.setBackgroundColor(Color.GRAY);
        }

        btnPlay.setOnClickListener(v -> {
            if (!tocando) {
                Intent play = new Intent(MainActivity.this, RadioService.class);
                play.setAction(RadioService.ACTION_PLAY);
                // PLAY uses startForegroundService because the service may not be running yet. The
                // service must then call startForeground, which its onStartCommand does for every
                // intent.
                startForegroundService(play);

                tocando = true;
                btnPlay.setText("⏸ PARAR RÁDIO");
                btnPlay.setBackgroundColor(Color.parseColor("#00C853"));

            } else {
                Intent pause = new Intent(MainActivity.this, RadioService.class);
                pause.setAction(RadioService.ACTION_PAUSE);
                startService(pause);

                tocando = false;
                btnPlay.setText("▶ TOCAR RÁDIO");
                btnPlay.setBackgroundColor(Color.GRAY);
            }
        });

        btnWhatsapp.setOnClickListener(v -> {
            String mensagem = "Olá, quero informações do IPTV. Vim pelo Radio Exemplo.";
            String url = "https://wa.me/5500000000000?text=" + Uri.encode(mensagem);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        });

        carregarNomeMusica();
    }

    /**
     * Polls the song title every 5 seconds on a background thread. Views are updated only through
     * runOnUiThread.
     */
    private void carregarNomeMusica() {
        new Thread(() -> {
            // Ends once the activity is destroyed, so a recreated screen leaves no reader behind
            while (!isDestroyed()) {
                try {
                    URL url = new URL("http://radio.example:8040/7.html");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    String linha;
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()))) {
                        linha = reader.readLine();
                    }

                    if (linha != null) {
                        // Only the seventh comma-separated field is used; it runs to the end of the
                        // line, so a title may hold commas. Lines with fewer than 7 fields are
                        // ignored, and the previous title stays on screen. For example,
                        // "a,b,c,d,e,f,Song</body></html>" gives "Song".
                        String[] partes = linha.split(",", 7);
                        if (partes.length >= 7) {
                            String musica = partes[6].replace("</body></html>", "").trim();
                            // RadioService reads this field only when it builds its notification.
                            // The notification text changes only when a later command rebuilds it.
                            musicaAtual = musica; // ✅ Salva pro Service usar também
                            runOnUiThread(() -> txtMusica.setText("🎵 " + musica));
                        }
                    }

                    Thread.sleep(5000);

                } catch (Exception e) {
                    // Any exception, including connection or read errors, shows the station name
                    // in place of a title.
                    runOnUiThread(() -> txtMusica.setText("🎵 Radio Exemplo"));
                    // Espera antes de tentar de novo para não repetir sem pausa
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying this activity also stops the service, and with it playback, unless it is
        // only recreated for a configuration change such as a rotation.
        if (!isChangingConfigurations()) {
            Intent stop = new Intent(this, RadioService.class);
            stop.setAction(RadioService.ACTION_STOP);
            stopService(stop);
        }
    }
}
