/*
 * Resource provider that can also undo a charge from its snapshot.
 */
package com.melvora.core.api.resource;

import com.melvora.core.api.model.ResourceTransactionSnapshot;

public interface RefundableResourceProvider extends ResourceProvider { boolean refund(ResourceTransactionSnapshot snapshot); }
