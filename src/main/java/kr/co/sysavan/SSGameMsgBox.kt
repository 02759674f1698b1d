/*
 * Shows message boxes and text-input boxes and reports the pressed button to native callbacks.
 * showMsgBox and showMsgInputBox pack each request into a Bundle and post it to handler, which
 * builds the AlertDialog in showInternal on the handler's thread. Button and cancel listeners post
 * a MsgBoxMessage back through the same handler, and msgBoxMessageInternal runs the matching
 * native callback through queueMessage. Button labels come from arrBtns, which addBtn appends to
 * and reset empties, so a caller resets and adds labels before each show request. prevData blocks
 * a repeat of the same box until a result clears it.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import java.util.Locale

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssgamelib.R

// MsgBox
object SSGameMsgBox {

    private var queueMessage: CommonGLQueueMessage? = null
    private var act: Activity? = null
    /**
     * Key of the last show request, built as title_msg_okId; emptied once a result has been
     * reported.
     */
    private var prevData = ""

    enum class Msg {
        ShowMsgBox,
        MsgBoxMessage
    }

    /**
     * Created without a Looper argument, so it serves the looper of the thread that first
     * initializes this object; msg.what carries a Msg ordinal.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val mnMsg = Msg.values()[msg.what]
            val data = msg.data
            when (mnMsg) {
                Msg.ShowMsgBox -> {
                    showInternal(data)
                }
                Msg.MsgBoxMessage -> {
                    msgBoxMessageInternal(data)
                }
                else -> {
                }
            }
        }
    }
    /**
     * Labels in button order: the first is always positive, then negative for two labels, or
     * neutral then negative for three.
     */
    private var arrBtns = java.util.ArrayList<String>()

    interface SSGameMsgBoxQueueMessage : CommonGLQueueMessage

    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        queueMessage = q
    }

    @JvmStatic
    fun setActivity(act: Activity) {
        SSGameMsgBox.act = act
    }

    /**
     * Declared external, so their bodies come from native code; both are called only from the
     * queueMessage runnable below.
     */
    @JvmStatic
    external fun onSSGameMsgBoxResult(seqId: Int, btnIdx: Int)
    @JvmStatic
    external fun onSSGameMsgInputBoxResult(seqId: Int, btnIdx: Int, input: String?)

    @JvmStatic
    fun addBtn(btn: String) {
        arrBtns.add(btn)
    }

    @JvmStatic
    fun msgBoxMessageInternal(b: Bundle) {
        // While no queue message is set, nothing is reported and prevData stays set, so the same
        // box keeps being blocked.
        queueMessage?.run(Runnable {
            // seqid echoes the id of the request that opened the dialog; input is present only for
            // input boxes.
            if (b.getString("type") == "inputbox") {
                onSSGameMsgInputBoxResult(b.getInt("seqid"), b.getInt("idx"), b.getString("input"))
            } else {
                onSSGameMsgBoxResult(b.getInt("seqid"), b.getInt("idx"))
            }

            // Clearing the key lets an identical box be shown again.
            prevData = ""
        })
    }

    @JvmStatic
    fun showInternal(b: Bundle) {
        val title = b.getString("title")
        val message = b.getString("msg")
        val type = b.getString("type")
        val seqId = b.getInt("seqid")

        val dialog = AlertDialog.Builder(act)
            .setTitle(title)
            .setMessage(message)

        var et: EditText? = null
        if (type == "inputbox") {
            val li = act?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val promptsView: View = li.inflate(R.layout.msginputbox, null)
            dialog.setView(promptsView)

            et = promptsView
                .findViewById<View>(R.id.editTextDialogUserInput) as EditText
        }

        // Held in a val so the listeners can capture it and smart-cast it to non-null.
        val et2 = et

        // A cancel reports idx 99, with an empty input for input boxes, so it never collides with
        // a button index.
        dialog.setOnCancelListener { // cancel force
            val message = Message()
            message.what = Msg.MsgBoxMessage.ordinal
            val b = Bundle()
            b.putInt("idx", 99)
            b.putString("type", type)
            b.putInt("seqid", seqId)
            if (et2 != null) b.putString("input", "")
            message.data = b
            handler.sendMessage(message)
        }

        // Any count other than 1, 2 or 3 adds no buttons, and then only the cancel listener
        // reports a result.
        when (arrBtns.size) {
            1 -> {
                val listener =
                    DialogInterface.OnClickListener { dialog, which ->
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        b.putInt("idx", 0)
                        b.putInt("seqid", seqId)
                        if (et2 != null) b.putString("input", et2.text.toString())
                        message.data = b
                        handler.sendMessage(message)
                    }
                dialog.setPositiveButton(arrBtns[0], listener)
            }
            2 -> {
                val listener =
                    DialogInterface.OnClickListener { dialog, which ->
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        // Positive maps to 0 and negative to 1, the positions of their labels in
                        // arrBtns.
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE ->                     // Ok
                                b.putInt("idx", 0)
                            DialogInterface.BUTTON_NEGATIVE ->                     // Cancel
                                b.putInt("idx", 1)
                        }
                        if (et2 != null) b.putString("input", et2.text.toString())
                        b.putInt("seqid", seqId)
                        message.data = b
                        handler.sendMessage(message)
                    }
                dialog.setPositiveButton(arrBtns[0], listener)
                dialog.setNegativeButton(arrBtns[1], listener)
            }
            3 -> {
                val listener =
                    DialogInterface.OnClickListener { dialog, which ->
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        // Positive, neutral and negative map to 0, 1 and 2, the positions of their
                        // labels in arrBtns.
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE ->                     // Ok
                                b.putInt("idx", 0)
                            DialogInterface.BUTTON_NEUTRAL ->
                                b.putInt("idx", 1)
                            DialogInterface.BUTTON_NEGATIVE ->                     // Cancel
                                b.putInt("idx", 2)
                        }

                        b.putInt("seqid", seqId)
                        if (et2 != null) b.putString("input", et2.text.toString())
                        message.data = b
                        handler.sendMessage(message)
                    }
                dialog.setPositiveButton(arrBtns[0], listener)
                dialog.setNeutralButton(arrBtns[1], listener)
                dialog.setNegativeButton(arrBtns[2], listener)
            }
        }

        dialog.show()
    }

    @JvmStatic
    public fun reset() {
        // A fresh list drops all labels, so the next addBtn supplies the first button.
        arrBtns = ArrayList()
    }

    @JvmStatic
    fun showMsgBox(title: String, msg: String, seqId: Int, okId: Int) {
        val tmp = prevData
        // seqId is not part of the key, so a repeat that differs only in seqId is still dropped.
        prevData = java.lang.String.format(Locale.US, "%s_%s_%d", title, msg, okId)
        // For example, title Hi, msg Ok?, okId 1 gives Hi_Ok?_1; a second call with the same
        // values, in any letter case, returns here without showing anything.
        if (prevData.equals(tmp, ignoreCase = true)) return
        val message = Message()
        message.what = Msg.ShowMsgBox.ordinal
        val b = Bundle()
        b.putString("title", title)
        b.putString("msg", msg)
        b.putString("type", "msgbox")
        b.putInt("seqid", seqId)
        message.data = b
        handler.sendMessage(message)
    }

    @JvmStatic
    fun showMsgInputBox(title: String, msg: String, seqId: Int, okId: Int) {
        // Same duplicate check as showMsgBox; the type inputbox makes showInternal add a text
        // field and report its text with the result.
        val tmp = prevData
        prevData = java.lang.String.format(Locale.US, "%s_%s_%d", title, msg, okId)
        if (prevData.equals(tmp, ignoreCase = true)) return
        val message = Message()
        message.what = Msg.ShowMsgBox.ordinal
        val b = Bundle()
        b.putString("title", title)
        b.putString("msg", msg)
        b.putString("type", "inputbox")
        b.putInt("seqid", seqId)
        message.data = b
        handler.sendMessage(message)
    }
}
