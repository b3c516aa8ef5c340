/*
 * Turns user text into a bot reply by matching each normalized sentence against a Graphmaster and
 * merging the matched categories' output into one Response. The Context supplies the previous
 * "that" and topic used for matching, and it records each request and response, so repeated calls
 * on one instance build up a conversation history. respondXml escapes the reply and wraps it,
 * together with its links, actions and tags, in a msgs element.
 */
package syvarel.chatterbean;

import syvarel.chatterbean.aiml.Category;
import syvarel.chatterbean.text.Request;
import syvarel.chatterbean.text.Response;
import syvarel.chatterbean.text.Sentence;
import syvarel.chatterbean.text.Transformations;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.utils.Log;

/**
 * The class that utilize the Graphmaster object to start one or more dialogues
 * between human and machine. The class does all necessary normalization on the
 * input sentence / text and responds to it. It will also save the context,
 * normalized messages as well as the machines response.
 */
public class AliceBot {
	private Context context;

	private Graphmaster graphmaster;

	/**
	 * Leaves context and graphmaster null, so both setters must be called before any respond
	 * method is used, because those methods read both fields.
	 */
	public AliceBot() {

	}

	public AliceBot(final Graphmaster graphmaster) {
		setContext(new Context());
		setGraphmaster(graphmaster);
	}

	public AliceBot(final Context context, final Graphmaster graphmaster) {
		setContext(context);
		setGraphmaster(graphmaster);
	}

	/**
	 * Merges one sentence's match into the shared response. The text is appended. url, url2 and
	 * alicekm are replaced only when the category has them, but pattern, Actions and tags are
	 * always replaced, so when there are several sentences the last match sets those three.
	 */
	private void respond(final Sentence sentence, final Sentence that, final Sentence topic, final Response response) {

		if (sentence.length() > 0)
		{
			final Match match = new Match(this, sentence, that, topic);
			final Category category = graphmaster.match(match);

			if (null != category) {
                response.append(category.process(match));
                if (null != category.getUrl()){
                    response.url = category.getUrl();

                }
                if (null != category.getUrl2()){
                    response.url2 = category.getUrl2();
                }
                if (null != category.getAlicekm()){
                    response.alicekm = category.getAlicekm();
                }
                response.pattern = category.getPattern();
                response.Actions = category.getActions();
                response.tags = category.getTags();
            }
			else
			{
				// When nothing matches, the static flag on AIBotManager is cleared, and nothing in
				// this class sets it back to true.
				AIBotManager.isLocalGetData = false;
				Log.e("elvaLog","AIBOT 返回。。。。。。。。。。category。。。" + category);
			}
		}
	}

    public Response respond(final Request request) {

        final String original = request.getOriginal();

            // Null or whitespace-only input returns an empty Response before the context is read
            // or updated, so nothing is added to the history.
            if (null==original || "".equals(original.trim())){

                return new Response("");
            }
		// These are read before this request is appended, so every sentence is matched against the
		// state left by the previous exchange.
		final Sentence that = context.getThat();
		final Sentence topic = context.getTopic();

		// Normalization runs before the request is stored and before its sentences are read, so
		// the history and the matching both see the normalized form.
		transformations().normalization(request);
		context.appendRequest(request);

        Response common = new Response();

		for (final Sentence sentence : request.getSentences())
			respond(sentence, that, topic, common);

		context.appendResponse(common);
		return common;
	}

	/**
	 * Returns only the reply text from trimOriginal, while response returns the whole Response
	 * with its links, actions and tags.
	 */
	public String respond(final String original) {
		final Response response = respond(new Request(original));
        return  response.trimOriginal();
	}

    public Response response(final String original) {
        final Response response = respond(new Request(original));
        return  response;
    }


    /**
     * Responds to the input and returns the reply, its links, actions and tags as XML.
     */
    public String respondXml(final String original) {
        final Response response = respond(new Request(original));


        String responseori = response.trimOriginal();


        StringBuilder output = new StringBuilder();
        // The ampersand is replaced first so entities added by later replacements stay intact: "<"
        // becomes "&lt;", not "&amp;lt;".
        output.append("<msgs><msg>"+
                responseori.replace("&","&amp;")
                .replace("<","&lt;")
                .replace(">","&gt;")
                .replace("\"","&quot;")
                .replace("\'","&apos;")+"</msg>");
        // Links, alicekm, actions and tags are processed with a null argument and appended as they
        // come, without the escaping applied to the message.
        if (response.url !=null){
            output.append( response.url.process(null));
        }
        if (response.url2 !=null){
            output.append( response.url2.process(null));
        }
        if (response.alicekm!=null){
            output.append( response.alicekm.process(null));
        }

        if (response.Actions!=null && response.Actions.size()>0){
            output.append("<actions>");
            for(int i=0; i<response.Actions.size();i++){
                output.append("<action>");
                output.append(response.Actions.get(i).process(null));
                output.append("</action>");
            }
            // With exactly one action, an empty action element is appended after it, so the
            // actions element always holds at least two entries.
            if(response.Actions.size()==1){
                output.append("<action\n" +
                        "\t\t\tname=\"\"\n" +
                        "\t\t\treply=\"\"></action>");
            };
            output.append("</actions>");
        }

        if (response.tags!=null&&response.tags.size()>0){
            output.append("<tags>");
            for(int i=0;i<response.tags.size();i++){
                output.append( response.tags.get(i).process(null));
            }
            output.append("</tags>");
        }
        output.append("</msgs>");
        return output.toString();
    }

	/**
	 * The transformations come from the context, so replacing the context also replaces the
	 * normalization rules.
	 */
	public Transformations transformations() {
		return context.getTransformations();
	}

	// Properties -------------------------------------------------------------

	public Context getContext() {
		return context;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	public Graphmaster getGraphmaster() {
		return graphmaster;
	}

	public void setGraphmaster(final Graphmaster graphmaster) {
		this.graphmaster = graphmaster;
	}
}
