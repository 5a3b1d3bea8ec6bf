/*
 * Translates fixed English and Portuguese interface strings into Simplified Chinese using one
 * static table. The table is filled once when the class is initialized, and the code shown only
 * reads it after that. Callers pass a string together with a Context. translate first asks chinese
 * whether the saved language choice selects Chinese, or the device locale does when that choice is
 * "system", and only then looks the exact string up. A null result covers three cases: a null
 * input, a non-Chinese language setting, or a string with no entry, so the return value alone does
 * not tell them apart.
 */
package ro.cymerel.fexdroid;

import android.content.Context;

import com.welvelix.android.data.LanguageManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Package-private and final, with only static members, so same-package code calls it directly
 * without creating an instance.
 */
final class UiTextZh {
    /**
     * Keys are the exact English or Portuguese UI strings, and values are Simplified Chinese.
     * Lookups are case- and whitespace-sensitive, so each variant a screen may pass needs its own
     * entry. This is why uppercase headings and fragments with leading or trailing spaces or
     * punctuation are listed separately.
     */
    private static final Map<String, String> MAP = new LinkedHashMap<>();

    static {
        // Entries are put in sequence. A key that is put a second time keeps its first insertion
        // position in the LinkedHashMap but takes the later value, so the last pair for a key
        // decides what translate returns.
        MAP.put("Anisotropic filtering", "各向异性过滤");
        MAP.put("Game default", "游戏默认");
        MAP.put("Swipe left or press A to return", "向左滑动或按 A 返回");
        MAP.put("Game", "游戏");
        MAP.put("Resume game", "继续游戏");
        MAP.put("Restart game", "重新开始");
        MAP.put("Unsaved progress is lost", "未保存的进度将丢失");
        MAP.put("Restart God of War III?", "重新启动《战神 III》？");
        MAP.put("Any unsaved progress will be lost.", "所有未保存的进度都将丢失。");
        MAP.put("Cancel", "取消");
        MAP.put("Restart", "重新开始");
        MAP.put("Graphics", "画面");
        MAP.put("Graphics settings", "画面设置");
        MAP.put("Controls", "控制");
        MAP.put("Swap Square/Triangle", "交换 □/△");
        MAP.put("On-screen controller", "屏幕手柄");
        MAP.put("Edit controller layout", "编辑手柄布局");
        MAP.put("Drag and resize the buttons", "拖动并调整按钮大小");
        MAP.put("Reset controller layout", "重置手柄布局");
        MAP.put("Quit game", "退出游戏");
        MAP.put("Quit God of War III?", "退出《战神 III》？");
        MAP.put("Quit", "退出");
        MAP.put("God of War III for Android", "Android 版《战神 III》");
        MAP.put("Restarting God of War III…", "正在重新启动《战神 III》…");
        MAP.put("Starting God of War III…", "正在启动《战神 III》…");
        MAP.put("No upscaling", "无超分");
        MAP.put("no FPS limit", "无帧率限制");
        // The key starts with a space, so only a caller passing exactly " FPS limit" matches. The
        // "FPS limit" entry further down, without the space, is a separate key that maps to a
        // different phrase.
        MAP.put(" FPS limit", " FPS 上限");
        MAP.put("Off", "关闭");
        MAP.put("On", "开启");
        MAP.put("Startup black screen fix", "启动黑屏修复");
        MAP.put("Texture corruption fix", "纹理损坏修复");
        MAP.put("OFF keeps the original arena. Texture errors or crashes may occur, especially at higher resolutions. Requires restart.", "关闭时保留原始竞技场。可能出现纹理错误或崩溃，尤其是在较高分辨率下。需要重新启动。");
        MAP.put("Render resolution", "渲染分辨率");
        MAP.put("Choose the game rendering resolution. Changes apply after restart.", "选择游戏渲染分辨率。更改在重新启动后生效。");
        MAP.put("Image", "图像");
        MAP.put("Sharpening", "锐化");
        // The trailing space is part of the key, so "Sharpness: " returns 锐度：, while "Sharpness:"
        // has no entry and returns null.
        MAP.put("Sharpness: ", "锐度：");
        MAP.put("Show FPS", "显示 FPS");
        MAP.put("Game effects", "游戏效果");
        MAP.put("Disable dynamic shadows", "禁用动态阴影");
        MAP.put("FPS limit", "帧率上限");
        MAP.put("Unlimited", "无限制");
        MAP.put("30 (the game's own)", "30（游戏原生）");
        MAP.put("Above 30 uses the community frame-rate patch (game timing follows the real frame time).", "超过 30 会使用社区帧率补丁（游戏时序跟随真实帧时间）。");
        MAP.put("Apply & restart", "应用并重启");
        MAP.put("Apply", "应用");
        MAP.put("The settings could not be saved.", "设置无法保存。");
        MAP.put("Frames", "帧数");
        MAP.put("2× frames", "2× 帧");
        MAP.put("3× frames", "3× 帧");
        MAP.put("4× frames", "4× 帧");
        MAP.put("Flow scale", "光流比例");
        MAP.put("Performance mode", "性能模式");
        MAP.put("1.0 (best quality)", "1.0（最佳画质）");
        MAP.put("0.25 (fastest)", "0.25（最快）");
        MAP.put("Game settings", "游戏设置");
        MAP.put("Cheats", "作弊");
        MAP.put("Cheats applied", "作弊已应用");
        MAP.put("The cheats could not be saved", "作弊无法保存");
        MAP.put("Skip the online/offline screen", "跳过在线/离线画面");
        MAP.put("Start straight at the main menu, offline (there is no PSN here)", "直接离线进入主菜单（此处没有 PSN）");
        MAP.put("Skip startup intros", "跳过启动介绍");
        MAP.put("The logos and intro movie at start", "启动时的标志和介绍影片");
        MAP.put("Free camera", "自由相机");
        MAP.put("Toggle it with Cross + L3", "用 × + L3 切换");
        MAP.put("Debug menu", "调试菜单");
        MAP.put("The game's own debug menu; needs its font files", "游戏自带调试菜单；需要其字体文件");
        MAP.put("Infinite health", "无限生命");
        MAP.put("Your HP refills to full every frame", "每帧将生命值补满");
        MAP.put("These are patches to the game: Apply restarts it (unsaved progress is lost).", "这些是游戏补丁：应用会重启游戏（未保存进度将丢失）。");
        MAP.put("Open game menu", "打开游戏菜单");
        MAP.put("Return to launcher", "返回启动器");
        MAP.put("Exit application", "退出应用");
        MAP.put("Back to launcher?", "返回启动器？");
        MAP.put("Exit Shadow of the Colossus app?", "退出《旺达与巨像》应用？");
        MAP.put("Button size", "按钮大小");
        MAP.put("Camera sensitivity", "相机灵敏度");
        MAP.put("Shadow of the Colossus patches", "《旺达与巨像》补丁");
        MAP.put("Edit patches in launcher", "在启动器中编辑补丁");
        MAP.put("On-screen controller size", "屏幕手柄大小");
        MAP.put("Right-stick camera sensitivity", "右摇杆相机灵敏度");
        // Size and sensitivity labels carry their numbers inside the key, so a label with any
        // other percentage or multiplier, such as "Normal (100%)", finds no entry.
        MAP.put("Compact (90%)", "紧凑（90%）");
        MAP.put("Normal (110%)", "正常（110%）");
        MAP.put("Large (125%)", "大（125%）");
        MAP.put("Extra large (140%)", "特大（140%）");
        MAP.put("Slow (0.85×)", "慢（0.85×）");
        MAP.put("Normal (1.15×)", "正常（1.15×）");
        MAP.put("Fast (1.45×)", "快（1.45×）");
        MAP.put("Adjust all touch buttons immediately", "立即调整所有触摸按钮");
        MAP.put("Right analogue stick", "右摇杆");
        MAP.put("Drag to move buttons; tap DONE to save", "拖动移动按钮；点“完成”保存");
        MAP.put("Shadow of the Colossus", "旺达与巨像");
        MAP.put("Starting Shadow of the Colossus…", "正在启动《旺达与巨像》…");
        MAP.put("Restart Shadow of the Colossus?", "重新启动《旺达与巨像》？");
        MAP.put("Change game patches in the launcher's Patches tab.", "在启动器的“补丁”页更改游戏补丁。");
        MAP.put("Recompile AOT", "重新编译 AOT");
        MAP.put("CPU", "CPU");
        MAP.put("GPU", "GPU");
        MAP.put("GRAPHICS", "画面");
        MAP.put("CONTROLS", "控制");
        MAP.put("IMAGE", "图像");
        MAP.put("CHEATS", "作弊");
        MAP.put("GAME", "游戏");
        MAP.put("ON-SCREEN CONTROLLER", "屏幕手柄");
        MAP.put("Apply and restart", "应用并重启");
        // From here on, Portuguese keys map to the same Chinese text as their English
        // counterparts, so either source language ends at one translation.
        MAP.put("Aplicar e reiniciar", "应用并重启");
        MAP.put("Change and restart with AOT validation", "修改并重启（含 AOT 校验）");
        MAP.put("Alterar e reiniciar com validação AOT", "修改并重启（含 AOT 校验）");
        MAP.put("Apply settings and restart the game? Unsaved progress will be lost. AOT will be validated, and recompiled only if the new profile needs it.", "应用设置并重启游戏？未保存的进度会丢失；AOT 会先校验，只有新配置需要时才重新编译。");
        MAP.put("Aplicar alterações e reiniciar o jogo? O progresso não salvo será perdido. O AOT será validado e só será recompilado se o novo perfil exigir.", "应用设置并重启游戏？未保存的进度会丢失；AOT 会先校验，只有新配置需要时才重新编译。");
        MAP.put("Verifying ARM64 AOT for updated settings…", "正在为新设置校验 ARM64 AOT…");
        MAP.put("Verificando a compilação ARM64 dos novos ajustes…", "正在为新设置校验 ARM64 AOT…");
        MAP.put("Verified patches; AOT restart when needed", "补丁已校验；需要时重启 AOT");
        MAP.put("Patches verificados; reinício AOT quando necessário", "补丁已校验；需要时重启 AOT");
        MAP.put("Update patches", "更新补丁");
        MAP.put("Atualizar patches", "更新补丁");
        MAP.put("Restarting Shadow of the Colossus…", "正在重启《旺达与巨像》…");
        // The key ends in an opening parenthesis, so only a call passing exactly this fragment
        // matches. A full sentence that merely begins with it is not found, because lookup is by
        // whole key.
        MAP.put("Game stopped (", "游戏已停止（");
        MAP.put("Screen mode", "屏幕模式");
        MAP.put("Modo de tela", "屏幕模式");
        MAP.put("Screen mode (live)", "屏幕模式（立即生效）");
        MAP.put("Modo de tela (aplicação imediata)", "屏幕模式（立即生效）");
        MAP.put("Internal rendering resolution", "内部渲染分辨率");
        MAP.put("Resolução interna", "内部渲染分辨率");
        MAP.put("Internal resolution", "内部渲染分辨率");
        MAP.put("Change resolution", "修改分辨率");
        MAP.put("Alterar resolução", "修改分辨率");
        MAP.put("Performance HUD", "性能 HUD");
        MAP.put("HUD de desempenho", "性能 HUD");
        MAP.put("Performance HUD (live)", "性能 HUD（实时）");
        MAP.put("HUD de desempenho (tempo real)", "性能 HUD（实时）");
        MAP.put("Hide HUD", "隐藏 HUD");
        MAP.put("Ocultar HUD", "隐藏 HUD");
        MAP.put("Fill screen", "填充屏幕");
        MAP.put("Preencher a tela", "填充屏幕");
        MAP.put("Fill entire screen", "填满整个屏幕");
        MAP.put("Preencher tela", "填满整个屏幕");
        MAP.put("Video & performance", "视频与性能");
        MAP.put("VÍDEO E DESEMPENHO", "视频与性能");
        MAP.put("Game patches", "游戏补丁");
        MAP.put("Patches do jogo", "游戏补丁");
        MAP.put("Patches do Shadow of the Colossus", "《旺达与巨像》补丁");
        MAP.put("Shadow of the Colossus frame rate", "《旺达与巨像》帧率");
        MAP.put("Display", "显示");
        MAP.put("Exibição", "显示");
        MAP.put("FPS only", "仅 FPS");
        MAP.put("Somente FPS", "仅 FPS");
        // "Off" was already put with this same value, so this second put leaves the lookup result
        // unchanged.
        MAP.put("Off", "关闭");
        MAP.put("Desativada", "关闭");
        MAP.put("16× anisotropic filtering", "16× 各向异性过滤");
        MAP.put("Filtragem anisotrópica 16×", "16× 各向异性过滤");
        MAP.put("Disable Bloom", "关闭 Bloom");
        MAP.put("Desativar Bloom", "关闭 Bloom");
        MAP.put("Disable Motion Blur", "关闭动态模糊");
        MAP.put("Desativar Motion Blur", "关闭动态模糊");
        MAP.put("Disable SSR reflections", "关闭 SSR 反射");
        MAP.put("Desativar reflexos SSR", "关闭 SSR 反射");
        MAP.put("Disable fog", "关闭雾效");
        MAP.put("Desativar névoa", "关闭雾效");
        // "Disable dynamic shadows" was already put with a different value. This later put
        // replaces it, so translate returns 关闭动态阴影 for that text rather than the earlier 禁用动态阴影.
        MAP.put("Disable dynamic shadows", "关闭动态阴影");
        MAP.put("Desativar sombras dinâmicas", "关闭动态阴影");
        MAP.put("Ambient occlusion (SSAO)", "环境光遮蔽（SSAO）");
        MAP.put("Chromatic aberration", "色差");
        MAP.put("Depth of field", "景深");
        MAP.put("Motion blur", "动态模糊");
        MAP.put("Screen-space reflections (not in the original)", "屏幕空间反射（原版没有）");
        MAP.put("Shadows from dynamic lights", "动态光源阴影");
        MAP.put("Highest", "最高");
        MAP.put("Lower", "较低");
        MAP.put("Lowest", "最低");
        // Resolution labels include their pixel sizes in the key, so the text must match digit for
        // digit, including the multiplication sign character rather than the letter x.
        MAP.put("Native (1280×720)", "原生（1280×720）");
        MAP.put("Performance (640×360)", "性能（640×360）");
        MAP.put("Quality (854×480)", "画质（854×480）");
        MAP.put("Ultra Performance (426×240)", "极致性能（426×240）");
        MAP.put("Choose folder", "选择文件夹");
        MAP.put("Escolher pasta", "选择文件夹");
        MAP.put("Choose again", "重新选择");
        MAP.put("That location", "该位置");
        MAP.put("Could not save the game settings.", "无法保存游戏设置。");
        MAP.put("Não foi possível salvar as configurações do jogo.", "无法保存游戏设置。");
        MAP.put("Shadow of the Colossus game folder", "《旺达与巨像》游戏文件夹");
        MAP.put("Shadow of the Colossus needs access to the game folder.", "《旺达与巨像》需要访问游戏文件夹。");
        MAP.put("Shadow of the Colossus — Daedalus", "《旺达与巨像》 — Daedalus  ·  汉化 + 版本适配：B站 示例作者");
        MAP.put("Choose Shadow of the Colossus (CUSA08809 or CUSA08034).", "请选择《旺达与巨像》文件夹（CUSA08809 / CUSA08804 / CUSA08034）。");
        MAP.put("Not a supported SotC game folder", "不是受支持的游戏文件夹");
        MAP.put("The game display could not start.", "游戏画面无法启动。");
        MAP.put("Android audio bridge could not start", "音频桥接无法启动");
        MAP.put("Android audio bridge did not become ready; see logcat for details.", "音频桥接未就绪，详情见 logcat。");
        MAP.put("Enter text", "输入文字");
        MAP.put("On-screen PlayStation controller", "屏幕 PlayStation 手柄");
        // Uppercase button captions such as this one are keys separate from any mixed-case
        // spelling, so "Done" would find nothing.
        MAP.put("DONE", "完成");
        MAP.put("CONCLUIR", "完成");
        MAP.put("TOUCH", "触控");
        MAP.put("OPTIONS", "选项");
    }

    /**
     * Decides on every call whether Chinese text is wanted by reading the saved language choice
     * through LanguageManager. Nothing here is cached between calls.
     */
    static boolean chinese(Context context) {
        String s = LanguageManager.INSTANCE.read(context);
        // A stored "zh" forces Chinese, and "system" defers to the default locale. That locale's
        // language code is "zh" for any Chinese region, so a default such as zh-TW also gets the
        // Simplified table. Any other stored value, such as "en", returns false.
        return s.equals("zh") || (s.equals("system") && Locale.getDefault().getLanguage().equals("zh"));
    }

    /**
     * Returns the Simplified Chinese text for value, or null when there is nothing to show in its
     * place.
     */
    static String translate(Context context, String value) {
        // The null check comes before chinese, so a null value returns at once without reading the
        // language setting. When the setting is not Chinese, no lookup happens, even for a string
        // that has an entry.
        if (value == null || !chinese(context)) return null;
        // Exact-match map lookup with no trimming or case folding: "Cancel" gives 取消, while
        // "cancel" or "Cancel " gives null.
        return MAP.get(value);
    }
}
