/*
 * Translates English UI labels into Portuguese or, through UiTextZh, Chinese, and picks the
 * language the game itself should run in. Portuguese is chosen from a stored "language"
 * preference, falling back to the device locale when it is "system". get tries the Chinese
 * translation first, then Portuguese through an exact lookup in the static PT table, a
 * case-insensitive upper-case match, and finally replacement of a few embedded phrases. The table
 * is filled once in the static initializer and only read afterwards.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelix.android.data.GameSfo;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Localized UI strings shown by the game-side screens and overlays. */
final class UiText {
    /**
     * Keys are the exact English text callers pass in, including punctuation and spaces.
     * LinkedHashMap iteration follows insertion order, so in the upper-case scan inside get the
     * first key that matches wins.
     */
    private static final Map<String, String> PT = new LinkedHashMap<>();

    static {
        PT.put("Anisotropic filtering", "Filtragem anisotrópica");
        PT.put("Game default", "Padrão do jogo");
        PT.put("Swipe left or press A to return", "Deslize para a esquerda ou pressione A para voltar");
        PT.put("Game", "Jogo");
        PT.put("Resume game", "Continuar jogo");
        PT.put("Restart game", "Reiniciar jogo");
        PT.put("Unsaved progress is lost", "O progresso não salvo será perdido");
        PT.put("Restart God of War III?", "Reiniciar God of War III?");
        PT.put("Any unsaved progress will be lost.", "Todo progresso não salvo será perdido.");
        PT.put("Cancel", "Cancelar");
        PT.put("Restart", "Reiniciar");
        PT.put("Graphics", "Gráficos");
        PT.put("Graphics settings", "Configurações gráficas");
        PT.put("Controls", "Controles");
        PT.put("Swap Square/Triangle", "Trocar Quadrado/Triângulo");
        PT.put("On-screen controller", "Controle na tela");
        PT.put("Edit controller layout", "Editar layout dos controles");
        PT.put("Drag and resize the buttons", "Arraste e redimensione os botões");
        PT.put("Reset controller layout", "Restaurar layout dos controles");
        PT.put("Quit game", "Sair do jogo");
        PT.put("Quit God of War III?", "Sair de God of War III?");
        PT.put("Quit", "Sair");
        PT.put("God of War III for Android", "God of War III para Android");
        PT.put("Restarting God of War III…", "Reiniciando God of War III…");
        PT.put("Starting God of War III…", "Iniciando God of War III…");
        PT.put("No upscaling", "Sem ampliação");
        PT.put("no FPS limit", "sem limite de FPS");
        // The leading space lets this key work as a fragment in a longer label: "60 FPS limit"
        // becomes "60 FPS de limite" in the replacement step of get.
        PT.put(" FPS limit", " FPS de limite");
        PT.put("Off", "Desativado");
        PT.put("On", "Ativado");
        PT.put("Startup black screen fix", "Correção de tela preta ao iniciar");
        PT.put("Texture corruption fix", "Correção de texturas corrompidas");
        PT.put("OFF keeps the original arena. Texture errors or crashes may occur, especially at higher resolutions. Requires restart.",
                "Desativado mantém a arena original. Podem ocorrer erros de textura ou falhas, especialmente em resoluções maiores. Requer reiniciar.");
        PT.put("Render resolution", "Resolução de renderização");
        PT.put("Choose the game rendering resolution. Changes apply after restart.",
                "Escolha a resolução de renderização. As alterações são aplicadas após reiniciar.");
        PT.put("Image", "Imagem");
        PT.put("Sharpening", "Nitidez");
        // Has a trailing space so that it matches the prefix of labels such as "Sharpness: 0.5",
        // which get turns into "Nitidez: 0.5".
        PT.put("Sharpness: ", "Nitidez: ");
        PT.put("Show FPS", "Mostrar FPS");
        PT.put("Game effects", "Efeitos do jogo");
        PT.put("Disable dynamic shadows", "Desativar sombras dinâmicas");
        PT.put("FPS limit", "Limite de FPS");
        PT.put("Unlimited", "Sem limite");
        PT.put("30 (the game's own)", "30 (original do jogo)");
        PT.put("Above 30 uses the community frame-rate patch (game timing follows the real frame time).",
                "Acima de 30 utiliza o patch de taxa de quadros da comunidade; o tempo do jogo acompanha o tempo real entre quadros.");
        PT.put("Apply & restart", "Aplicar e reiniciar");
        PT.put("Apply", "Aplicar");
        PT.put("The settings could not be saved.", "Não foi possível salvar as configurações.");
        PT.put("Frames", "Quadros");
        PT.put("2\u00d7 frames", "2\u00d7 quadros");
        PT.put("3\u00d7 frames", "3\u00d7 quadros");
        PT.put("4\u00d7 frames", "4\u00d7 quadros");
        PT.put("Flow scale", "Escala do fluxo");
        PT.put("Performance mode", "Modo de desempenho");
        PT.put("1.0 (best quality)", "1.0 (melhor qualidade)");
        PT.put("0.25 (fastest)", "0.25 (mais rápido)");
        PT.put("Game settings", "Configurações do jogo");
        PT.put("Cheats", "Trapaças");
        PT.put("Cheats applied", "Trapaças aplicadas");
        PT.put("The cheats could not be saved", "Não foi possível salvar as trapaças");
        PT.put("Skip the online/offline screen", "Pular tela online/offline");
        PT.put("Start straight at the main menu, offline (there is no PSN here)",
                "Iniciar diretamente no menu principal offline");
        PT.put("Skip startup intros", "Pular introduções");
        PT.put("The logos and intro movie at start", "Logotipos e vídeo de introdução");
        PT.put("Free camera", "Câmera livre");
        PT.put("Toggle it with Cross + L3", "Alternar com X + L3");
        PT.put("Debug menu", "Menu de depuração");
        PT.put("The game's own debug menu; needs its font files",
                "Menu de depuração do jogo; requer os arquivos de fonte");
        PT.put("Infinite health", "Vida infinita");
        PT.put("Your HP refills to full every frame", "A vida é restaurada a cada quadro");
        PT.put("These are patches to the game: Apply restarts it (unsaved progress is lost).",
                "Aplicar os patches reinicia o jogo; o progresso não salvo será perdido.");
        PT.put("Open game menu", "Abrir menu do jogo");
        PT.put("Return to launcher", "Voltar ao launcher");
        PT.put("Exit application", "Sair do aplicativo");
        PT.put("Back to launcher?", "Voltar ao launcher?");
        PT.put("Exit Shadow of the Colossus app?", "Sair do aplicativo Shadow of the Colossus?");
        PT.put("Button size", "Tamanho dos botões");
        PT.put("Camera sensitivity", "Sensibilidade da câmera");
        PT.put("Shadow of the Colossus patches", "Patches de Shadow of the Colossus");
        PT.put("Edit patches in launcher", "Alterar patches no launcher");
        PT.put("On-screen controller size", "Tamanho do controle na tela");
        PT.put("Right-stick camera sensitivity", "Sensibilidade da câmera do analógico direito");
        PT.put("Compact (90%)", "Compacto (90%)");
        PT.put("Normal (110%)", "Normal (110%)");
        PT.put("Large (125%)", "Grande (125%)");
        PT.put("Extra large (140%)", "Muito grande (140%)");
        // The Portuguese values write decimals with a comma, so "0.85×" becomes "0,85×".
        PT.put("Slow (0.85\u00d7)", "Lenta (0,85\u00d7)");
        PT.put("Normal (1.15\u00d7)", "Normal (1,15\u00d7)");
        PT.put("Fast (1.45\u00d7)", "Rápida (1,45\u00d7)");
        PT.put("Adjust all touch buttons immediately", "Ajusta o tamanho de todos os botões imediatamente");
        PT.put("Right analogue stick", "Analógico direito");
        PT.put("Drag to move buttons; tap DONE to save", "Arraste para mover os botões; toque em Concluir para salvar");
        PT.put("Shadow of the Colossus", "Shadow of the Colossus");
        PT.put("Starting Shadow of the Colossus\u2026", "Iniciando Shadow of the Colossus\u2026");
        PT.put("Restart Shadow of the Colossus?", "Reiniciar Shadow of the Colossus?");
        // This key was already added above, so this put replaces its value with "Tamanho dos
        // botões na tela" but leaves the key in its first position in iteration order.
        PT.put("On-screen controller size", "Tamanho dos botões na tela");
        PT.put("Change game patches in the launcher's Patches tab.", "Altere os patches na aba Patches do launcher.");
        // Same key and value as the earlier entry, so the map does not change.
        PT.put("Back to launcher?", "Voltar ao launcher?");
        PT.put("Recompile AOT", "Recompilar AOT");
        PT.put("CPU", "CPU");
        PT.put("GPU", "GPU");
    }

    /**
     * Returns true only for a stored value of exactly "pt", or, when the value is "system" or
     * missing, for a default locale whose language code is "pt". For example, a stored "en" on a
     * Portuguese device gives false.
     */
    static boolean portuguese(Context context) {
        String language = context.getSharedPreferences(SotcPaths.prefsName(context), Context.MODE_PRIVATE)
                .getString("language", "system");
        if ("system".equals(language))
            return Locale.getDefault().getLanguage().equals("pt");
        return "pt".equals(language);
    }

    /**
     * Returns "1" whenever Portuguese is not selected. Otherwise GameSfo decides, using the game
     * and update directories stored in the "gow3" preferences. Either directory is null if it was
     * never stored.
     */
    static String gameLanguage(Context context) {
        if (!portuguese(context)) return "1";
        SharedPreferences prefs = context.getSharedPreferences("gow3", Context.MODE_PRIVATE);
        return GameSfo.portugueseLanguage(prefs.getString("game_dir", null),
                                          prefs.getString("update_dir", null));
    }

    static String get(Context context, String english) {
        // Chinese is checked before the Portuguese setting, so any non-null Chinese result is
        // returned even if Portuguese is also selected.
        String chinese = UiTextZh.translate(context, english);
        if (chinese != null) return chinese;

        // A null label is returned as null. Text is left in English when Portuguese is not
        // selected.
        if (english == null || !portuguese(context)) return english;
        String translated = PT.get(english);
        if (translated != null) return translated;
        // Handles callers that upper-case a label before translating it. "CANCEL" matches the key
        // "Cancel" and returns "CANCELAR", upper-cased with pt-BR rules so that accented letters
        // stay correct. This scan goes through the whole table on every call that misses the exact
        // lookup.
        for (Map.Entry<String, String> entry : PT.entrySet())
            if (english.equals(entry.getKey().toUpperCase(Locale.ROOT)))
                return entry.getValue().toUpperCase(new Locale("pt", "BR"));
        // All five fragments are keys in PT, so replace never gets a null replacement. The order
        // matters: "no FPS limit" must be replaced before " FPS limit", or "no FPS limit" would
        // become "no FPS de limite". Text with none of these fragments comes back unchanged, in
        // English.
        for (String key : new String[]{
                "God of War III for Android", "No upscaling", "no FPS limit",
                " FPS limit", "Sharpness: "})
            english = english.replace(key, PT.get(key));
        return english;
    }

    /**
     * The private constructor stops instantiation, because every member is static.
     */
    private UiText() {}
}
