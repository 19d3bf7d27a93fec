/*
 * Callback through which a background fetch hands back its DocumentModel list.
 */
package com.qualevel.home

import com.qualevel.model.DocumentModel

interface FetchDocumentListener
{
    fun onFetchDocument(list:List<DocumentModel>)

}
