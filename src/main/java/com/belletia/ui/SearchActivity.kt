package com.belletia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.R
import com.belletia.adapter.TmvMediaAdapter
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchActivity : TmvBaseActivity() {
    private lateinit var api: TmvApi; private lateinit var adapter: TmvMediaAdapter; private var searchJob: Job? = null
    // Grid uses 4 to 7 columns depending on screen width
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_search); api = TmvApi(SessionManager(this)); findViewById<View>(R.id.back).setOnClickListener { finish() }; adapter = TmvMediaAdapter { startActivity(Intent(this, DetailActivity::class.java).putExtra("id", it.id).putExtra("type", it.type)) }; val cols = (resources.configuration.screenWidthDp / 180).coerceIn(4, 7); findViewById<RecyclerView>(R.id.grid).apply { layoutManager = GridLayoutManager(this@SearchActivity, cols); adapter = this@SearchActivity.adapter }; val q = findViewById<EditText>(R.id.searchBox); q.setOnEditorActionListener { _, id, _ -> if(id == EditorInfo.IME_ACTION_SEARCH) { search(q.text.toString()); true } else false }; findViewById<View>(R.id.searchButton).setOnClickListener { search(q.text.toString()) }; q.requestFocus() }
    /**
     * The query is trimmed first, so input shorter than 2 characters after trimming, such as " a
     * ", sends no request. A new search cancels the one before it, so a late answer never replaces
     * newer results. The toast appears only when handleApiFailure does not handle the error of a
     * search that was not cancelled.
     */
    private fun search(text: String) { val query = text.trim(); if(query.length < 2) return; searchJob?.cancel(); searchJob = lifecycleScope.launch { try { adapter.submit(api.search(query)) } catch(e: Exception) { if(isActive && !handleApiFailure(e)) Toast.makeText(this@SearchActivity, "Não foi possível pesquisar agora.", Toast.LENGTH_LONG).show() } } }
}
