/*
 * Renders a message as one text view from the ab__msg_middle layout, showing its contents at text
 * size 10.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.widget.TextView;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

public class MiddleView extends AbstractMsgView{
    
    private TextView textView;    

    public MiddleView(Context context, ChatMsg msg){
        super(context, msg, "ab__msg_middle");
    }
    
    @Override
    protected void init(){
        textView = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_middle_text"));
    }

    @Override
    protected void process() {
        textView.setText(msg.getContents());
        // setTextSize(float) takes scaled pixels, so 10 follows the user's font scale.
        textView.setTextSize(10);
    }

}
