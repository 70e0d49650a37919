/*
 * Shows a privacy consent flow as two dialogs in sequence and opens a web page once the user
 * agrees. MainScreen holds one remembered flag that picks the first or second dialog; both dialogs
 * share the same link list, annotation tag and agree action. The dialog bodies are built as
 * annotated strings: each policy link carries its url as a string annotation under the shared tag.
 * On a tap, DialogText reads that annotation back and opens WebActivity with the url. Agreeing
 * stores a true consent flag in the default MMKV store, opens WebActivity with AppConfig's url and
 * finishes the hosting activity.
 */
package cn.bd.wap

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.bd.wap.config.AppConfig
import com.tencent.mmkv.MMKV

@Composable
fun MainScreen() {
    val context = LocalContext.current

    // Runs in this order: consent is saved first, then WebActivity starts, then the current
    // activity finishes, so the app is not left on this screen after agreeing.
    val onAgree = {
        MMKV.defaultMMKV().encode(SplashActivity.storeKeyPolicyAgreeState, true)
        val intent = Intent(context, WebActivity::class.java)
        intent.putExtra("webUrl", AppConfig.getUrl())
        context.startActivity(intent)
        (context as Activity).finish()
    }

    // FirstDialogText and SecondDialogText read indices 0, 1 and 2 directly, so this list needs at
    // least three entries; with fewer, building either dialog throws IndexOutOfBoundsException.
    val serviceData = listOf(
        LinkText("《服务协议》", "https://policy.example/pub_agreement/info?id=13"),
        LinkText("《隐私政策》", "https://policy.example/pub_agreement/info?id=12"),
        LinkText("《第三方信息共享清单》", "https://policy.example/pub_agreement/info?id=18")
    )

    // Must be the same value when the annotations are written and when they are read on tap; a
    // mismatch makes every link tap do nothing.
    val clickLinkTag = "URL"
    // Starts true so the first dialog shows, and it only ever moves to false; remember keeps the
    // value across recompositions.
    var isFirstDialogVisible by remember { mutableStateOf(true) }


    // Declining the first dialog only flips the flag, which swaps in the second dialog; declining
    // the second dialog finishes the activity.
    if (isFirstDialogVisible) {
        PolicyFirstDialog(context, serviceData, clickLinkTag, {
            isFirstDialogVisible = false
        }, onAgree)
    } else {
        PolicySecondDialog(context, serviceData, clickLinkTag, {
            (context as Activity).finish()
        }, onAgree)
    }
}

/**
 * Lets a decline in the first dialog run onDismiss, which in MainScreen switches to the second
 * dialog.
 */
@Composable
fun PolicyFirstDialog(
    context: Context,
    policyUrls: List<LinkText>,
    clickLinkTag: String,
    onDismiss: () -> Unit,
    onAgree: () -> Unit
) {
    // With an empty onDismissRequest, tapping outside or pressing back leaves the dialog open, so
    // only the two buttons can close it.
    AlertDialog(title = { DialogTitle("温馨提示") }, text = {
        FirstDialogText(context, policyUrls, clickLinkTag)
    }, confirmButton = {
        DialogButtons("暂不同意", onDismiss, "同意并继续", onAgree)
    }, onDismissRequest = {}, containerColor = Color.White
    )
}

/**
 * Has the same layout as the first dialog, but the decline button text asks to leave the app and
 * its onDismiss closes the activity.
 */
@Composable
fun PolicySecondDialog(
    context: Context,
    policyUrls: List<LinkText>,
    clickLinkTag: String,
    onDismiss: () -> Unit,
    onAgree: () -> Unit
) {
    AlertDialog(
        title = { DialogTitle("温馨提示") },
        text = { SecondDialogText(context, policyUrls, clickLinkTag) },
        confirmButton = { DialogButtons("退出应用", onDismiss, "同意并继续", onAgree) },
        onDismissRequest = {},
        containerColor = Color.White
    )
}

@Composable
fun DialogTitle(title: String) {
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = title,
        textAlign = TextAlign.Center,
        style = TextStyle(
            color = colorResource(id = R.color.color_title),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    )
}

@Composable
fun DialogText(context: Context, annotatedString: AnnotatedString, clickLinkTag: String) {
    // Taps that land on plain text find no annotation, so nothing is opened; only the linked
    // ranges react.
    ClickableText(
        text = annotatedString,
        style = TextStyle(fontSize = 13.sp, color = Color.Black),
        onClick = { offset ->
            // Open the url annotated under clickLinkTag at the tapped position, if any
            annotatedString.getStringAnnotations(clickLinkTag, offset, offset).firstOrNull()?.let {
                // Opens the tapped policy url in WebActivity without saving consent or closing the
                // dialog, so the user comes back to the same prompt.
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("webUrl", it.item)
                context.startActivity(intent)
            }
        })
}

/**
 * Each button has weight 1f, so the two buttons split the row width evenly; the 5dp padding on
 * each side leaves a 10dp gap between them.
 */
@Composable
fun DialogButtons(
    dismissBtnText: String, onDismiss: () -> Unit, agreeText: String, onAgree: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The decline button is outlined: a white fill with a border and text in the same color
        // resource.
        Button(
            onClick = onDismiss, modifier = Modifier
                .padding(end = 5.dp)
                .weight(1f), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(
                containerColor = Color.White
            ), border = BorderStroke(1.dp, colorResource(id = R.color.color_0667e7))
        ) {
            Text(
                text = dismissBtnText,
                color = colorResource(id = R.color.color_0667e7),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        Button(
            onClick = onAgree, modifier = Modifier
                .padding(start = 5.dp)
                .weight(1f), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(id = R.color.color_3D54FC)
            )
        ) {
            Text(
                text = agreeText,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun FirstDialogText(context: Context, policyUrls: List<LinkText>, clickLinkTag: String) {
    // Alternates plain segments and the three links, so the links appear in list order: agreement,
    // privacy policy, then third-party sharing list.
    val annotatedString = buildAnnotatedString {
        appendNormalText("    请你务必审慎阅读、充分理解“服务协议”和隐私政策”各条款，包括但不限于：为了更好的向你服务，我们需要收集你的设备标识、操作日志等信息用于分析优化应用性能。\n     你可阅读", normalTextSpanStyle())
        appendLinkText(
            policyUrls[0].text, policyUrls[0].link, clickLinkTag, linkTextSpanStyle()
        )
        appendNormalText("，", normalTextSpanStyle())
        appendLinkText(
            policyUrls[1].text, policyUrls[1].link, clickLinkTag, linkTextSpanStyle()
        )
        appendNormalText("和", normalTextSpanStyle())
        appendLinkText(
            policyUrls[2].text, policyUrls[2].link, clickLinkTag, linkTextSpanStyle()
        )
        appendNormalText("了解详细信息。如果你同意，请点击下面按钮开始接收我们的服务。", normalTextSpanStyle())
    }
    DialogText(context, annotatedString, clickLinkTag)
}

@Composable
fun SecondDialogText(context: Context, policyUrls: List<LinkText>, clickLinkTag: String) {
    // Uses the same three links in the same order as FirstDialogText, but with a shorter lead-in
    // and a closing clause about exiting.
    val annotatedString = buildAnnotatedString {
        appendNormalText("    进入应用前，你需先同意", normalTextSpanStyle())
        appendLinkText(
            policyUrls[0].text, policyUrls[0].link, clickLinkTag, linkTextSpanStyle()
        )
        appendNormalText("，", normalTextSpanStyle())
        appendLinkText(
            policyUrls[1].text, policyUrls[1].link, clickLinkTag, linkTextSpanStyle()
        )
        appendNormalText("和", normalTextSpanStyle())
        appendLinkText(
            policyUrls[2].text, policyUrls[2].link, clickLinkTag, linkTextSpanStyle()
        )
        appendNormalText("，否则将退出应用", normalTextSpanStyle())
    }
    DialogText(context, annotatedString, clickLinkTag)
}

// Appends styled text carrying the url as a string annotation under clickLinkTag
fun AnnotatedString.Builder.appendLinkText(
    text: String, url: String, clickLinkTag: String, style: SpanStyle
) {
    // Keeps the index returned by pushStyle, so the finally block can close exactly this style.
    val linkStyle = pushStyle(style = style)
    try {
        // The annotation range covers only the appended label text, so getStringAnnotations
        // returns the url only for offsets inside that label.
        pushStringAnnotation(tag = clickLinkTag, annotation = url)
        append(text)
        // Closes the url annotation before the style is closed, so the nesting stays balanced.
        pop()
    } finally {
        // pop with an index also closes anything pushed after that index, so the annotation is
        // still closed if append throws before the plain pop runs.
        pop(linkStyle)
    }
}

fun AnnotatedString.Builder.appendNormalText(text: String, style: SpanStyle) {
    // pop(normalStyle) closes exactly this style even if append throws.
    val normalStyle = pushStyle(style = style)
    try {
        append(text)
    } finally {
        pop(normalStyle)
    }
}

/**
 * Must be composable because colorResource reads the color from the current composition's
 * resources; this applies to both span style helpers.
 */
@Composable
fun linkTextSpanStyle(): SpanStyle {
    return SpanStyle(
        color = colorResource(id = R.color.color_highlight_content), fontWeight = FontWeight.Bold
    )
}

@Composable
fun normalTextSpanStyle(): SpanStyle {
    return SpanStyle(
        color = colorResource(id = R.color.color_normal_content), fontWeight = FontWeight.Normal
    )
}

/**
 * Each entry supplies the visible label and the url; the url becomes both the annotation item and
 * the "webUrl" extra passed to WebActivity.
 */
data class LinkText(val text: String, val link: String)
