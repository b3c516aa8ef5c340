package com.miraro.chatbot.view;

/**
 * Implemented by the activity that hosts BackHandledFragments; Back is offered first to the
 * fragment set here.
 */
public interface BackHandledInterface {

    void setSelectedFragment(BackHandledFragment selectedFragment);

}
