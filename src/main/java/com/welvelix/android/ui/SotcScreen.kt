/*
 * Renders a three-tab launcher screen picked by tabIndex, over which SotcBackdrop can paint a
 * scaled landscape. Game options live in an ini file under the app's files directory and are
 * loaded into a Compose map state. Every control reads its value from that map with a default, and
 * writes changes through save, which updates the map only after the file write succeeds.
 * Launcher-only options (auto start, launcher language, game folder) live in SharedPreferences
 * instead. Long-running work such as folder choice, package install and AOT builds is handed to
 * host callbacks; this screen only shows their busy flags and messages.
 */
package com.welvelix.android.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.data.LogManager
import com.welvelix.android.data.LogResult
import com.welvelix.android.data.SaveManager
import com.welvelix.android.feature.home.GpuDriverCard
import com.welvelix.android.ui.components.ScreenColumn
import java.io.File
import ro.cymerel.fexdroid.SotcPaths

/**
 * Every coordinate and size is a fraction of the canvas width w or height h, so the scene scales
 * to any size. On a 1000 × 2000 canvas the pale disc has radius 190 and is centred at (720, 440).
 */
@Composable fun SotcBackdrop() = Canvas(Modifier.fillMaxSize()) {
 drawRect(Brush.verticalGradient(listOf(Color(0xFF233A3A),Color(0xFF0F1D21),Color(0xFF080F12))))
 val w=size.width;val h=size.height
 drawCircle(Color(0x44D8D4C1),w*.19f,Offset(w*.72f,h*.22f))
 // 山脊剪影：y 为峰线高度，f 为左端起点高度（均按画布高度比例）
 fun ridge(y:Float,f:Float,c:Color)=Path().apply{moveTo(0f,h*f);lineTo(w*.14f,h*(y+.12f));lineTo(w*.38f,h*y);lineTo(w*.52f,h*(y+.085f));lineTo(w*.7f,h*(y-.04f));lineTo(w,h*(y+.17f));lineTo(w,h);lineTo(0f,h);close()}.let{drawPath(it,c)}
 // Drawn back to front: the second ridge sits lower and is nearly opaque, so it covers the base of
 // the first. For ridge(.46f,.75f) the outline starts at 0.75h on the left and dips to 0.46h at
 // 0.38w. It reaches its highest point, 0.42h, at 0.7w, then drops to 0.63h at the right edge.
 ridge(.46f,.75f,Color(0xB0193030));ridge(.61f,.9f,Color(0xF0091D20))
 // A dark figure anchored at (0.77w, 0.61h): a rounded body, a head circle above it, then two legs
 // and two arms drawn as thick lines. On a 1000 × 2000 canvas the anchor is (770, 1220) and the
 // body spans x 715–830, running 500 px down from y 940. The head has radius 59 and is centred at
 // (770, 840).
 val x=w*.77f;val y=h*.61f
 drawRoundRect(Color(0xCD081113),Offset(x-w*.055f,y-h*.14f),Size(w*.115f,h*.25f),CornerRadius(w*.035f))
 drawCircle(Color(0xE4081214),w*.059f,Offset(x,y-h*.19f))
 drawLine(Color(0xF2081214),Offset(x-w*.045f,y),Offset(x-w*.075f,y+h*.24f),w*.04f)
 drawLine(Color(0xF2081214),Offset(x+w*.045f,y),Offset(x+w*.08f,y+h*.24f),w*.04f)
 drawLine(Color(0xD9081214),Offset(x-w*.047f,y-h*.1f),Offset(x-w*.14f,y+h*.08f),w*.048f)
 drawLine(Color(0xD9081214),Offset(x+w*.047f,y-h*.1f),Offset(x+w*.14f,y+h*.07f),w*.048f)
 // Drawn last so it lies over the ridges and the figure, darkening the bottom 40% of the canvas
 // from clear at 0.6h to near-opaque at the bottom edge.
 drawRect(Brush.verticalGradient(listOf(Color.Transparent,Color(0xD8091012))),Offset(0f,h*.6f),Size(w,h*.4f))
}

@Composable private fun SotcGameArtwork(gameDir: String?) {
 val art=painterResource(R.drawable.sotc_art)
 val landscape=LocalConfiguration.current.orientation==Configuration.ORIENTATION_LANDSCAPE
 // The box is 230 dp tall in landscape and 208 dp otherwise; clipping it first keeps both images
 // and the overlay inside the 15 dp corners.
 Box(Modifier.fillMaxWidth().height(if(landscape)230.dp else 208.dp).clip(RoundedCornerShape(15.dp)).background(SotcPalette.panel),contentAlignment=Alignment.Center) {
  // 调暗的裁剪原图作背景，上层再完整显示原图。
  Image(art,null,Modifier.fillMaxSize(),contentScale=ContentScale.Crop,alpha=.32f)
  // Darkens both side edges of the cropped background and leaves the centre clear, before the
  // fitted image is drawn on top.
  Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xAA071112),Color.Transparent,Color(0xAA071112)))))
  // Fit scales the whole image into the box without cropping, so any leftover space shows the
  // dimmed copy behind it.
  Image(art,"Shadow of the Colossus Android",Modifier.fillMaxSize(),alignment=Alignment.Center,contentScale=ContentScale.Fit)
 }
}
/**
 * Only the first locale in the configuration is checked. A device whose primary language is
 * anything other than Portuguese gets the en text, even if Portuguese is listed second.
 */
private fun Context.localized(pt:String,en:String)=if(resources.configuration.locales[0].language=="pt")pt else en

/**
 * Clip, background and border share the same 16 dp shape so the outline follows the rounded
 * corners. Padding comes last so content sits 18 dp inside the border, and children are spaced 12
 * dp apart.
 */
@Composable private fun SotcPanel(content:@Composable ColumnScope.()->Unit)=Column(
 Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SotcPalette.panel).border(BorderStroke(1.dp,SotcPalette.edge.copy(alpha=.65f)),RoundedCornerShape(16.dp)).padding(18.dp),
 verticalArrangement=Arrangement.spacedBy(12.dp),content=content)

/**
 * The caller's modifier is applied first, so a fillMaxWidth passed in widens the whole clickable
 * area. Clickable comes before padding, so the padded margin also responds to taps.
 */
@Composable private fun SotcAction(text:String,onClick:()->Unit,modifier:Modifier=Modifier)=Text(text,modifier.clip(RoundedCornerShape(9.dp)).background(SotcPalette.teal).clickable(onClick=onClick).padding(horizontal=16.dp,vertical=14.dp),color=SotcPalette.text,fontSize=13.sp,fontWeight=FontWeight.SemiBold)
/**
 * Tapping hands url to startActivity as an ACTION_VIEW intent, letting whatever activity handles
 * that link open it; title and detail are display text only.
 */
@Composable private fun SotcCreditLink(context:Context, title:String, detail:String, url:String)=Column(
 Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1C3031)).clickable{context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}.padding(horizontal=13.dp,vertical=10.dp),
 verticalArrangement=Arrangement.spacedBy(3.dp)){
 Text(title,color=SotcPalette.text,fontSize=13.sp,fontWeight=FontWeight.SemiBold)
 Text(detail,color=SotcPalette.secondary,fontSize=11.sp)
}

/**
 * Options are pairs of stored value and display label. The button shows the label whose stored
 * value equals value, or the raw value if none does: with the resolution list, "540p" shows "540p
 * (960 × 540)", while an unknown "480p" shows "480p". Picking an item closes the menu and then
 * passes its stored value, not its label, to onChange; dismissing only closes it. The open flag is
 * remembered per call site, so each choice has its own menu.
 */
@Composable private fun SotcChoice(label:String,value:String,options:List<Pair<String,String>>,onChange:(String)->Unit){ val open=remember{mutableStateOf(false)}
 Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){ Text(label,Modifier.weight(1f),color=SotcPalette.secondary,fontSize=14.sp);Box{Text((options.firstOrNull{it.first==value}?.second?:value)+"  ▾",Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0xFF273A3B)).clickable{open.value=true}.padding(12.dp),color=SotcPalette.text,fontSize=13.sp);DropdownMenu(open.value,{open.value=false}){options.forEach{o->DropdownMenuItem(text={Text(o.second)},onClick={open.value=false;onChange(o.first)})}}}}
}

/**
 * Stateless: the switch shows only the checked value passed in, so it moves only once the caller
 * changes its state. The weighted label pushes the switch to the right edge.
 */
@Composable private fun SotcToggle(label:String,checked:Boolean,onChange:(Boolean)->Unit)=Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){ Text(label,Modifier.weight(1f),color=SotcPalette.text,fontSize=14.sp);Switch(checked,onChange) }

/**
 * Writes one key through Gow3Ini.write. Only when that returns true does it replace ini with a new
 * map holding value under key, overwriting any old value, which recomposes every control reading
 * ini. On failure ini stays as it was, so the control keeps showing its previous value, and a short
 * toast is shown.
 */
private fun save(file:File,ctx:Context,ini:MutableState<Map<String,String>>,key:String,value:String){ if(Gow3Ini.write(file,mapOf(key to value)))ini.value=ini.value+(key to value) else Toast.makeText(ctx,ctx.localized("无法保存设置。","无法保存设置。"),Toast.LENGTH_SHORT).show() }

/**
 * The ini map is read once when first composed, while the game folder state is recreated whenever
 * pkgGeneration changes. The LaunchedEffect re-reads both from disk whenever tabIndex or
 * pkgGeneration changes. Values written outside this screen, such as a newly chosen folder,
 * therefore show up after a tab switch or a generation bump, which MainActivity makes after each
 * folder result and finished PKG job. game_dir is null until a folder has
 * been stored, and the preferences are opened in private mode.
 */
@Composable fun SotcScreen(tabIndex:Int,onStartGame:()->Unit,onChooseGameFolder:()->Unit,onChooseUpdateFolder:()->Unit,onInstallBasePkg:()->Unit,onInstallUpdatePkg:()->Unit,pkgInstallBusy:Boolean,pkgInstallMessage:String?,pkgGeneration:Int,saves:SaveManager,logs:LogManager,onChangeLanguage:(String)->Unit,onBuildAot:()->Unit,aotBusy:Boolean,aotMessage:String?){ val ctx=LocalContext.current;val file=remember{File(ctx.filesDir,"sotcport/sotc.ini")};val ini=remember{mutableStateOf(Gow3Ini.read(file))};val gameDir=remember(pkgGeneration){mutableStateOf(ctx.getSharedPreferences(SotcPaths.prefsName(ctx),Context.MODE_PRIVATE).getString("game_dir",null))};LaunchedEffect(tabIndex,pkgGeneration){gameDir.value=ctx.getSharedPreferences(SotcPaths.prefsName(ctx),Context.MODE_PRIVATE).getString("game_dir",null);ini.value=Gow3Ini.read(file)}
 // auto is remembered once and written through to the preferences with apply on each toggle. lang
 // is read again on every recomposition, so a language saved by onChangeLanguage appears at the
 // next recomposition. pt follows the primary locale, like localized.
 val prefs=ctx.getSharedPreferences(SotcPaths.prefsName(ctx),Context.MODE_PRIVATE);val auto=remember{mutableStateOf(prefs.getBoolean("sotc_auto_start",false))};val lang=prefs.getString("language","system")?:"system";val pt=ctx.resources.configuration.locales[0].language=="pt"
 // Tab 0 is the home page, tab 1 the patch toggles, and any other index the about page. Ini values
 // fall back to defaults when a key is missing: language "system", resolution "720p" and HUD
 // "full". Switches are stored as "1"/"0"; bloom and blur default to on, while fullscreen, SSR,
 // fog, shadows and 16× filtering default to off. Log export shows a long toast only for a
 // LogResult.Failed result, and save export and import pass empty callbacks.
 ScreenColumn{ when(tabIndex){0->{Spacer(Modifier.height(12.dp));Text("SHADOW OF THE COLOSSUS",color=SotcPalette.text,fontSize=26.sp,fontWeight=FontWeight.Bold,fontFamily=FontFamily.Serif);Text("DAEDALUS · ARM64 AOT 原生 · B站 青柠汉化",color=SotcPalette.accent,fontSize=12.sp,letterSpacing=1.sp);Text("基于 DevAlpha PC 项目的实验性移植。  ·  汉化 + 版本适配：B站 青柠",color=SotcPalette.secondary,fontSize=12.sp);Spacer(Modifier.height(12.dp));SotcGameArtwork(gameDir.value);Spacer(Modifier.height(8.dp));SotcAction("启动《旺达与巨像》",onStartGame,Modifier.fillMaxWidth());SotcPanel{SotcToggle("下次启动直接进入游戏",auto.value){auto.value=it;prefs.edit().putBoolean("sotc_auto_start",it).apply()};Text("启动器语言",color=SotcPalette.accent,fontWeight=FontWeight.Bold);SotcChoice("界面",lang,listOf("system" to "跟随系统","pt" to "葡萄牙语（巴西）","en" to "英语","zh" to "简体中文"),onChangeLanguage);Text("游戏语言",color=SotcPalette.accent,fontWeight=FontWeight.Bold);val gameLanguage=ini.value["sotc_game_language"]?:"system";SotcChoice("语音与文字",gameLanguage,listOf("system" to "跟随系统","1" to "英语（美国）","7" to "葡萄牙语（葡萄牙）","17" to "葡萄牙语（巴西）","3" to "西班牙语","2" to "法语","4" to "德语","5" to "意大利语","10" to "繁體中文","11" to "简体中文")){save(file,ctx,ini,"sotc_game_language",it)};Text(if(pt)"O jogo precisa oferecer o idioma selecionado. A troca é aplicada no próximo início, sem recompilar." else "所选语言必须在游戏中存在；改动在下次启动时生效，无需重新 AOT 编译。",color=SotcPalette.secondary,fontSize=11.sp)};SotcPanel{Text("游戏",color=SotcPalette.accent,fontWeight=FontWeight.Bold);Text(gameDir.value?:if(pt)"未选择游戏文件夹" else "未选择游戏文件夹",color=SotcPalette.text,fontSize=12.sp,maxLines=2);SotcAction("选择文件夹",onChooseGameFolder);Text("支持 CUSA08809（欧版 1.00）、CUSA08804（亚洲版 1.00，含中文）与 CUSA08034（美版 1.00）。",color=SotcPalette.secondary,fontSize=11.sp);SotcAction(if(pt)"Instalar PKG" else "Install PKG",onInstallBasePkg,Modifier.fillMaxWidth());if(pkgInstallBusy)Text("正在安装…",color=SotcPalette.secondary);pkgInstallMessage?.let{Text(it,color=SotcPalette.secondary,fontSize=12.sp)}};SotcPanel{Text("视频与性能",color=SotcPalette.accent,fontWeight=FontWeight.Bold);val resolution=ini.value["sotc_resolution"]?:"720p";SotcChoice("内部渲染分辨率",resolution,listOf("720p" to "720p (1280 × 720)","540p" to "540p (960 × 540)","360p" to "360p (640 × 360)")){save(file,ctx,ini,"sotc_resolution",it)};Text(if(pt)"A saída permanece em 720p. Alterar a resolução interna exige um novo perfil AOT; voltar a um perfil já compilado permite reutilizá-lo." else "输出仍为 720p；改动内部渲染分辨率需要匹配的 AOT 配置，已编译的配置可复用。",color=SotcPalette.secondary,fontSize=11.sp);val fullscreen=(ini.value["android_fullscreen"]?:"0")=="1";SotcToggle("全屏填充（去黑边）",fullscreen){save(file,ctx,ini,"android_fullscreen",if(it)"1" else "0")};Text("性能 HUD",color=SotcPalette.secondary,fontSize=13.sp);val hud=ini.value["sotc_hud_mode"]?:"full";SotcChoice("显示",hud,listOf("full" to "FPS + GPU + CPU","fps" to "仅 FPS","off" to "关闭")){save(file,ctx,ini,"sotc_hud_mode",it)};Text(if(pt)"CPU: uso total do processador; GPU: ocupação KGSL quando disponível. Indicadores indisponíveis aparecem como N/D." else "CPU：整机占用；GPU：可用时显示 KGSL 忙时；不可用的指标显示 N/A。",color=SotcPalette.secondary,fontSize=11.sp)};SotcPanel{Text("原生 ARM64 代码",color=SotcPalette.accent,fontWeight=FontWeight.Bold);Text(if(pt)"O jogo só é compilado na primeira execução ou quando a versão do executável, a resolução ou os patches mudam. Atualizar o APK não exige recompilação de um perfil ainda válido." else "首次启动、或可执行文件、分辨率、补丁发生变化时，游戏会在本机编译；更新 APK 不会重新编译仍然有效的配置。",color=SotcPalette.secondary,fontSize=12.sp);if(aotBusy)Text("正在准备游戏（需先完成 AOT）…",color=SotcPalette.accent,fontWeight=FontWeight.Bold) else SotcAction("重新编译 AOT",onBuildAot);aotMessage?.let{Text(it,color=SotcPalette.text,fontSize=12.sp)}};GpuDriverCard()};1->{Text("游戏补丁",color=SotcPalette.text,fontSize=23.sp,fontWeight=FontWeight.Bold,fontFamily=FontFamily.Serif);Text(if(pt)"As mudanças são salvas automaticamente. Ao iniciar, o AOT verifica os novos patches e recompila apenas se não houver um perfil compatível já pronto." else "修改会自动保存。开始游戏时 AOT 会校验新补丁，只有没有匹配配置时才会重新编译。",color=SotcPalette.secondary,fontSize=12.sp);SotcPanel{val bloom=(ini.value["sotc_bachata_bloom"]?:"1")=="1";SotcToggle("关闭 Bloom",bloom){save(file,ctx,ini,"sotc_bachata_bloom",if(it)"1" else "0")};val blur=(ini.value["sotc_blur_suppression"]?:"1")=="1";SotcToggle("关闭动态模糊",blur){save(file,ctx,ini,"sotc_blur_suppression",if(it)"1" else "0")};val ssr=(ini.value["sotc_bachata_ssr"]?:"0")=="1";SotcToggle("关闭 SSR 反射",ssr){save(file,ctx,ini,"sotc_bachata_ssr",if(it)"1" else "0")};val fog=(ini.value["sotc_bachata_fog"]?:"0")=="1";SotcToggle("关闭雾效",fog){save(file,ctx,ini,"sotc_bachata_fog",if(it)"1" else "0")};val shadow=(ini.value["sotc_bachata_shadows"]?:"0")=="1";SotcToggle("关闭动态阴影",shadow){save(file,ctx,ini,"sotc_bachata_shadows",if(it)"1" else "0")};val af=(ini.value["sotc_af16"]?:"0")=="1";SotcToggle("16× 各向异性过滤",af){save(file,ctx,ini,"sotc_af16",if(it)"1" else "0")};Text(if(pt)"Patches do executável verificados por hash para CUSA08809 e CUSA08034. O jogo original e os dados salvos permanecem intactos." else "针对 CUSA08809、CUSA08804、CUSA08034 的可执行文件补丁（哈希校验）。原版游戏文件与存档不受影响。",color=SotcPalette.secondary,fontSize=11.sp)};if(aotBusy)Text(aotMessage?:"AOT ARM64…",color=SotcPalette.accent,fontSize=12.sp)};else->{Text("SHADOW OF THE COLOSSUS",color=SotcPalette.text,fontSize=23.sp,fontWeight=FontWeight.Bold,fontFamily=FontFamily.Serif);Text("DAEDALUS · ARM64 AOT 原生 · B站 青柠汉化",color=SotcPalette.accent,fontSize=13.sp);SotcPanel{Text("关于本项目",color=SotcPalette.accent,fontWeight=FontWeight.Bold);Text(if(pt)"Port Android experimental com Vulkan e compilação ARM64 nativa no aparelho, baseado no trabalho de DevAlpha para PC." else "基于 DevAlpha PC 项目的实验性 Android 移植，使用 Vulkan 与本机 ARM64 原生编译。  ·  汉化 + 版本适配：B站 青柠",color=SotcPalette.secondary,fontSize=12.sp);SotcCreditLink(ctx,"原版 PC 项目","DevAlpha / ShadowOfTheColossus-PC","https://git.example/DevAlpha/ShadowOfTheColossus-PC");SotcCreditLink(ctx,"Android 移植版 — Daedalus","DevBravo / ShadowOfTheColossus-Android-Aot","https://git.example/DevBravo/ShadowOfTheColossus-Android-Aot");SotcCreditLink(ctx,"Daedalus 模拟器","YouTube: @channel-demo","https://video.example/@channel-demo")};SotcPanel{Text("致谢与组件",color=SotcPalette.accent,fontWeight=FontWeight.Bold);SotcCreditLink(ctx,"bloodborne_pc",if(pt)"DevCharlie, DevDelta e colaboradores • base do carregador" else "DevCharlie, DevDelta & contributors • loader foundation","https://git.example/DevCharlie/bloodborne_pc");SotcCreditLink(ctx,"shadPS4 / Pink-shadPS4",if(pt)"Renderização Vulkan e correções gráficas" else "Vulkan 渲染与图形修正","https://github.com/shadps4-emu/shadPS4");SotcCreditLink(ctx,"Pink-shadPS4","DevEcho 的分支与修复","https://git.example/DevEcho/Pink-shadPS4");SotcCreditLink(ctx,"Bloodborne-Android / AOT",if(pt)"DevFoxtrot e comunidade • referências ARM64/Bionic" else "DevFoxtrot & community • ARM64/Bionic references","https://git.example/DevFoxtrot/Bloodborne-Android");SotcCreditLink(ctx,"fexdroid",if(pt)"Infraestrutura Android de exibição e controles" else "Android 显示与输入基础设施","https://git.example/DevGolf/fexdroid");SotcCreditLink(ctx,"Mesa / Turnip + DD GameHub","Vulkan 驱动与 WinlatorComponents 集成","https://git.example/DevBravo/WinlatorComponents")};SotcPanel{Text("许可与署名",color=SotcPalette.accent,fontWeight=FontWeight.Bold);Text(if(pt)"Código derivado GPL-2.0-ou-posterior, preservando licenças de terceiros. O aplicativo não distribui arquivos do jogo. Todos os colaboradores originais permanecem creditados." else "遵循 GPL-2.0-or-later 的衍生代码，保留第三方许可。不附带任何游戏文件，所有原始贡献者保留署名。",color=SotcPalette.secondary,fontSize=12.sp);SotcCreditLink(ctx,"查看全部致谢","CREDITS.md","https://git.example/DevBravo/ShadowOfTheColossus-Android-Aot/blob/main/CREDITS.md")};SotcPanel{Text("诊断",color=SotcPalette.accent,fontWeight=FontWeight.Bold);SotcAction("导出日志",{logs.launchExport{if(it is LogResult.Failed)Toast.makeText(ctx,it.message,Toast.LENGTH_LONG).show()}})};SotcPanel{Text("存档数据",color=SotcPalette.accent,fontWeight=FontWeight.Bold);Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){SotcAction("导出",{saves.launchExport{}});SotcAction("导入",{saves.launchImport{}})}}}};Spacer(Modifier.height(30.dp))}}
