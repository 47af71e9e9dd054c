/*
 * Restricts the portal API to shop models: each entry point that receives a model parses it with
 * PortalModel and rejects non-shop models with IllegalArgumentException before delegating.
 * register and update build their document through this class's document method, so the same shop
 * check guards every document that is registered or pushed. open and unregister need no model and
 * pass the script token straight through to the UI script API.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.PortalModel;

/** Shop-only lifecycle facade over the shared portal document and binding contracts. */
public final class ChampionsShopApi {
    private ChampionsShopApi() {
    }

    /**
     * After the shop check, ChampionsPortalApi builds the document from the model and the signed
     * binding payload.
     */
    public static String document(String modelJavaScriptObjectJson, String signedBindingPayload) {
        if (!PortalModel.parse(modelJavaScriptObjectJson).isShop()) {
            throw new IllegalArgumentException("Supported shop model required");
        }
        return ChampionsPortalApi.document(modelJavaScriptObjectJson, signedBindingPayload);
    }

    public static String validateIntent(String modelJavaScriptObjectJson, String intentJson) {
        if (!PortalModel.parse(modelJavaScriptObjectJson).isShop()) {
            throw new IllegalArgumentException("Supported shop model required");
        }
        return ChampionsPortalApi.validateIntent(modelJavaScriptObjectJson, intentJson);
    }

    /**
     * The signed binding payload goes in twice: once to build the document and once to the
     * registration itself.
     */
    public static String register(String scriptId, String modelJavaScriptObjectJson,
                                  String signedBindingPayload,
                                  ChampionsUiScriptApi.Callback callback) {
        return ChampionsUiScriptApi.register(scriptId,
                document(modelJavaScriptObjectJson, signedBindingPayload),
                signedBindingPayload, callback);
    }

    public static String open(String playerUuid, String scriptToken) {
        return ChampionsUiScriptApi.open(playerUuid, scriptToken);
    }

    /**
     * Rebuilds the document from the new model and binding, so an update with a non-shop model
     * throws before reaching the UI script API.
     */
    public static String update(String playerUuid, String scriptToken,
                                String modelJavaScriptObjectJson,
                                String signedBindingPayload) {
        return ChampionsUiScriptApi.update(playerUuid, scriptToken,
                document(modelJavaScriptObjectJson, signedBindingPayload));
    }

    /**
     * Delegates to ChampionsPortalScriptApi, not the UI script API, supplying the model and
     * binding again with the request id and status name.
     */
    public static String acknowledge(String playerUuid, String scriptToken,
                                     String modelJavaScriptObjectJson,
                                     String signedBindingPayload, String requestId,
                                     String statusName, String message) {
        if (!PortalModel.parse(modelJavaScriptObjectJson).isShop()) {
            throw new IllegalArgumentException("Shop model required");
        }
        return ChampionsPortalScriptApi.acknowledge(playerUuid, scriptToken,
                modelJavaScriptObjectJson, signedBindingPayload, requestId, statusName, message);
    }

    public static String unregister(String scriptToken) {
        return ChampionsUiScriptApi.unregister(scriptToken);
    }
}
