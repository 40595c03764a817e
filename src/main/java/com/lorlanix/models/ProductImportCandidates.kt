package com.lorlanix.models

/**
 * 프로젝트 제품 중 사용자 라이브러리에 아직 없는 것만 추린다
 * (표준 타입·카탈로그 스펙 제외) — 라이브러리로 가져올 후보 목록.
 */
fun newProductCandidates(
    projectProducts: List<CustomProduct>,
    walls: List<ScreenWall>,
    library: List<CustomProduct>,
    catalogNames: Set<String>,
): List<CustomProduct> {
    // Specs attached to catalog-linked walls count as catalog items, so their ids are excluded
    // even when the name differs from every catalog name.
    val catalogSpecIds = walls
        .filter { it.catalogProductId != null }
        .mapNotNull { it.customSpec?.id }
        .toSet()
    // Names are matched case-insensitively, so "Panel" and "panel" are treated as the same
    // product.
    val known = catalogNames + ProductType.builtinCases.map { it.displayName }
    // When two candidates share a name ignoring case, distinctBy keeps the first in project order.
    return projectProducts
        .filter { p ->
            p.displayName.isNotBlank() &&
                p.id !in catalogSpecIds &&
                known.none { it.equals(p.displayName, ignoreCase = true) } &&
                library.none { it.id == p.id || it.displayName.equals(p.displayName, ignoreCase = true) }
        }
        .distinctBy { it.displayName.lowercase() }
}

/**
 * 사용자가 만든 항목만 골라낸다 — 카탈로그 스펙과 표준 타입은 제외.
 * 이름(대소문자 무시)으로 중복을 없애고 이름순으로 정렬한다.
 */
fun userMadeProducts(
    products: List<CustomProduct>,
    catalogNames: Collection<String>,
    walls: List<ScreenWall> = emptyList(),
): List<CustomProduct> {
    val catalogSpecIds = walls
        .filter { it.catalogProductId != null }
        .mapNotNull { it.customSpec?.id }
        .toSet()
    // Names are lowercased once into a set, so the filter below is a set lookup rather than a
    // scan.
    val known = (catalogNames + ProductType.builtinCases.map { it.displayName })
        .map { it.lowercase() }.toSet()
    // Unlike the import candidates, blank names are not filtered out here.
    return products
        .filter { it.id !in catalogSpecIds && it.displayName.lowercase() !in known }
        .distinctBy { it.displayName.lowercase() }
        .sortedBy { it.displayName.lowercase() }
}
