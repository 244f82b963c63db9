package io.cyvavio.android.ui.code

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.TreeEntry
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the current ref and path inside a repository and the directory listing at that path.
 */
class CodeViewModel(
  private val api: HubApi,
  val owner: String,
  val name: String,
  defaultRef: String? = null,
) : ViewModel() {

  /** One loaded directory: its entries plus the README rendered beneath them. */
  data class Dir(
    val ref: String,
    val path: String,
    val entries: List<TreeEntry>,
    val readme: Readme?,
  )

  /** A README file found in the current directory, with its text. */
  data class Readme(val path: String, val text: String)

  private val _ref = MutableStateFlow(defaultRef.orEmpty())
  val ref: StateFlow<String> = _ref.asStateFlow()

  private val _path = MutableStateFlow("")
  val path: StateFlow<String> = _path.asStateFlow()

  private val _state = MutableStateFlow<Load<Dir>>(Load.Loading)
  val state: StateFlow<Load<Dir>> = _state.asStateFlow()

  private val _refs = MutableStateFlow<Load<Pair<List<String>, List<String>>>>(Load.Loading)
  val refs: StateFlow<Load<Pair<List<String>, List<String>>>> = _refs.asStateFlow()

  private var job: Job? = null
  private var refsJob: Job? = null
  private var cloneUrl: String? = null

  init {
    refresh()
  }

  /** Navigate to [path] (root-relative, "" for the repo root). No-op on the same path. */
  fun open(path: String) {
    if (path == _path.value) return
    _path.value = path
    // Clears the old listing so it isn't shown for the new path.
    _state.value = Load.Loading
    refresh()
  }

  /** Go up one level. Returns false when already at the repo root. */
  fun up(): Boolean {
    val current = _path.value
    if (current.isEmpty()) return false
    // Drops the last segment: "src/app" becomes "src", and "src" becomes "" (the root).
    open(current.substringBeforeLast('/', ""))
    return true
  }

  /** Switch to another ref, staying at the current path. */
  fun setRef(ref: String) {
    if (ref == _ref.value) return
    _ref.value = ref
    _state.value = Load.Loading
    refresh()
  }

  /** Refs for the picker; not fetched again once loaded. */
  fun loadRefs() {
    // Only a Ready result stops a fetch, so a failed load is retried.
    if (_refs.value is Load.Ready) return
    refsJob = load(_refs, refsJob) { api.refs(owner, name) }
  }

  /** The repo clone url; cached after the first fetch. */
  suspend fun cloneUrl(): String {
    cloneUrl?.let { return it }
    val url = api.repository(owner, name).cloneUrl
    cloneUrl = url
    return url
  }

  /** Reload the listing at the current path. Falls back to the repository's default branch when no ref is set. */
  fun refresh() {
    // The path is read when refresh is called, so the Dir is tagged with the path it was requested
    // for.
    val targetPath = _path.value
    job = load(_state, job) {
      // With no ref set, the first load resolves the default bookmark and stores it, so later
      // refreshes skip the repository call. The clone url is cached from the same response.
      val targetRef = _ref.value.ifEmpty {
        val repo = api.repository(owner, name)
        cloneUrl = repo.cloneUrl
        repo.defaultBookmark.also { _ref.value = it }
      }
      val entries = order(api.tree(owner, name, targetRef, targetPath))
      val readmeEntry = readmeOf(entries)
      // A README that fails to load is left out rather than failing the listing.
      val readme = readmeEntry?.let {
        runCatching {
          Readme(it.path, api.file(owner, name, targetRef, it.path))
        }.getOrNull()
      }
      Dir(targetRef, targetPath, entries, readme)
    }
  }

  companion object {
    /** README file names tried first, in order. */
    private val README_CANDIDATES = listOf("README.md", "readme.md", "README.markdown", "README", "README.txt")

    /** Folders before files, alphabetical within each group (case-insensitive). */
    fun order(entries: List<TreeEntry>): List<TreeEntry> =
      entries.sortedWith(compareBy<TreeEntry> { !it.isDir }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    /** First file named like a candidate README, else the first file whose name starts with "readme" in any case. */
    fun readmeOf(entries: List<TreeEntry>): TreeEntry? {
      val files = entries.filter { !it.isDir }
      for (candidate in README_CANDIDATES) {
        // Candidates are tried in list order, so "README.md" beats "readme.md" wherever each sits
        // among the entries.
        files.firstOrNull { it.name == candidate }?.let { return it }
      }

      // This is the fallback for names such as "ReadMe.rst". With entries from order(), the
      // alphabetically first match wins.
      return files.firstOrNull { it.name.lowercase().startsWith("readme") }
    }
  }
}
